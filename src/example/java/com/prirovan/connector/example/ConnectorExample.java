/*
 * Drives the connector the way an app would, inside Robolectric, and prints each outcome under an
 * "[example] " prefix instead of asserting anything. run adds two subscription products to
 * BillingClient and starts a backend that knows the same ids. It then passes one activity and one
 * connector through the log list, the purchase controller and the offer provider in turn, and
 * closes the backend. Last, it builds a KioskActivity and injects its members by hand. The class
 * is also the controller's init listener and purchase handler, so billing events end up in the
 * same output.
 */
package com.prirovan.connector.example;

import static com.prirovan.connector.sdk.CallbackResult.awaitMain;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.backend.ConnectorBackend;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.CallbackResult;
import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogOverviewAdapter;
import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener3;
import com.prirovan.connector.sdk.controller.PurchaseController;
import com.prirovan.connector.sdk.controller.PurchaseHandler;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOffer;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOfferProvider;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.model.product.C1ConnectorRefreshedInAppOffers;
import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.BaseKtActivity;
import com.velrotor.reader.base.audio.AudioPlayerHelper;
import com.velrotor.reader.base.audio.AudioRepository;
import com.velrotor.reader.base.di.factory.ViewModelFactory;
import com.velrotor.reader.base.network.repository.TeaserRepository;
import com.velrotor.reader.base.preferences.AppPrefs;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.KioskActivity_MembersInjector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does an app's part with the connector under Robolectric and prints what each job returns.
 * It asserts nothing: run it with {@code mvn -B test -Dtest=ConnectorExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorExample implements InitInAppPurchasesListener3, PurchaseHandler {

    @Test
    public void run() throws IOException {
        // The ids "monthly" and "yearly" must match the ones given to ConnectorBackend.start and
        // the ones queried later, or the queries and purchases have nothing to find.
        BillingClient.addProduct("monthly", BillingClient.SkuType.SUBS, "Monthly news", "4.99");
        BillingClient.addProduct("yearly", BillingClient.SkuType.SUBS, "Yearly news", "49.99");
        // The backend is closed when this block ends. Everything that talks to it must stay
        // inside, while the kiosk part below needs no backend.
        try (ConnectorBackend backend = ConnectorBackend.start("store", "app", "monthly", "yearly")) {
            // setup() takes the activity through its lifecycle up to resumed, so it can take a
            // content view and launch billing flows.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            showLogFiles(activity);
            // With MANUAL, offers are refreshed only when offers() asks for it explicitly.
            C1ConnectorSettings settings = new C1ConnectorSettings(backend.baseUrl(), "store", "app",
                    C1ConnectorProductSyncTrigger.MANUAL);
            C1Connector connector = new C1Connector(settings);
            purchases(activity, connector);
            offers(activity, connector, settings);
        }
        // The kiosk activity is built but never set up, so none of its lifecycle runs; its members
        // are filled in by the injector below instead.
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).get();
        KioskActivity_MembersInjector.create(ViewModelFactory::new, AppResources::new, AppPrefs::new,
                AudioPlayerHelper::new, AudioRepository::new, TeaserRepository::new).injectMembers(kiosk);
        // The fields are read through the BaseKtActivity type. Java resolves each name to the
        // field visible in BaseKtActivity, not to any same-named field that KioskActivity might
        // declare.
        BaseKtActivity base = kiosk;
        print("kiosk injected: " + base.viewModelFactory + ", " + base.appResources + ", " + base.appPrefs
                + ", " + base.audioPlayerHelper + ", base audio repository " + base.audioRepository);
    }

    private void showLogFiles(Activity activity) throws IOException {
        List<File> files = new ArrayList<>();
        // The names are written in this order on purpose: the printed rows show the order the
        // adapter puts them in, for example whether log_10 comes before or after log_2.
        for (String name : Arrays.asList("log_1.txt", "log_10.txt", "log_2.txt")) {
            File file = new File(activity.getFilesDir(), name);
            try (FileWriter writer = new FileWriter(file)) {
                writer.write("entries of " + name);
            }
            files.add(file);
        }
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        LogOverviewAdapter adapter = new LogOverviewAdapter();
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Collects every selection callback, duplicates included, so the wait below counts
        // callbacks rather than distinct files.
        final List<File> selected = new ArrayList<>();
        adapter.setOnSelectionChangeListener((file, isSelected) -> {
            selected.add(file);
            print("log selected: " + file.getName() + " " + isSelected);
        });
        adapter.initLogFiles(files);
        // The loop below reads child views, so it waits until the list shows one row per file,
        // here 3.
        awaitMain(() -> list.getChildCount() == files.size());
        for (int i = 0; i < list.getChildCount(); i++) {
            print("log row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.log_file_name)).getText());
        }
        // Selecting all should report each of the 3 files. The wait ends once 3 callbacks have
        // arrived.
        adapter.toggleSelectAll(true);
        awaitMain(() -> selected.size() == files.size());
    }

    private void purchases(Activity activity, C1Connector connector) {
        // This object is passed as both the init listener and the purchase handler, so connection
        // and purchase results are printed by the overrides below.
        PurchaseController controller = new PurchaseController(connector, activity, this, this);
        controller.init();

        // Used as the callback. await() returns the same object once it has been answered, and its
        // value field then holds the result.
        CallbackResult<List<SkuDetails>> available = new CallbackResult<>();
        controller.queryAvailableSubscriptions(Arrays.asList("monthly", "yearly"), available);
        print("available subscriptions: " + available.await().value);
        print("owned subscriptions: " + controller.querySubscriptions());
        print("purchased items: " + controller.queryPurchasedItems());
        controller.makePurchase(activity, "monthly", "reader-42");

        CallbackResult<C1ConnectorPurchaseResponse> registered = new CallbackResult<>();
        // The printed boolean is whether a request went out. The first call is awaited before the
        // identical second call, which passes no callback.
        print("register sent: " + controller.registerPurchase("reader-42", "user-token", "token-from-another-device",
                "monthly", "order-1", "monthly", registered));
        print("registered for user: " + registered.await().value.getUserId());
        // The arguments are the same as in the first call, which has already been answered.
        // Whatever that call stored is in place before this one runs.
        print("register again sent: " + controller.registerPurchase("reader-42", "user-token",
                "token-from-another-device", "monthly", "order-1", "monthly"));

        CallbackResult<C1ConnectorAssignPurchasesResponse> assigned = new CallbackResult<>();
        controller.assignPurchasesToUser("reader-42", assigned);
        // After await, assigned.value can be read directly, because await returned this same
        // object.
        print("assigned to " + assigned.await().value.getUserId() + ": " + assigned.value.getPurchases().size() + " purchases");
        CallbackResult<C1ConnectorPurchaseResponse> one = new CallbackResult<>();
        controller.assignPurchaseToUser("monthly", "reader-42", one);
        // Reads error rather than value, so this line expects the single assignment of "monthly"
        // to fail.
        print("assign one: " + one.await().error.getMessage());

        controller.clearUser();
        controller.onPause();
        controller.onResume();
        controller.onDestroy();
        // Queries once more after onDestroy to show what the controller answers once it has been
        // torn down.
        print("owned subscriptions after onDestroy: " + controller.querySubscriptions());
    }

    private void offers(Activity activity, C1Connector connector, C1ConnectorSettings settings) {
        C1ConnectorInAppOfferProvider provider =
                new C1ConnectorInAppOfferProvider(activity, connector.getWebService(), settings);
        CallbackResult<C1ConnectorRefreshedInAppOffers> refreshed = new CallbackResult<>();
        // The same CallbackResult serves as the refresh listener, and the await below waits for
        // its first answer.
        provider.setOnRefreshInAppOffersListener(refreshed);
        // The trigger passed here matches the MANUAL trigger in the settings.
        provider.refreshInAppOffers(C1ConnectorProductSyncTrigger.MANUAL);
        for (C1ConnectorInAppOffer offer : refreshed.await().value.getResponse().getOffers()) {
            print("offer " + offer.getIdentifier() + ": " + offer.getStoreProduct());
        }
        print("offers changed: " + refreshed.value.getResponse().isInAppOffersDidChange()
                + ", from cache: " + refreshed.value.isFromCache());

        CallbackResult<C1ConnectorRefreshStoreProductResponse> product = new CallbackResult<>();
        provider.refreshStoreProduct("yearly", product);
        print("store product: " + product.await().value.getProduct());
        // "weekly" was never added or offered, so this prints whatever the provider returns for an
        // unknown id.
        print("in-app offer monthly: " + provider.getInAppOffer("monthly").getIdentifier()
                + ", unknown: " + provider.getInAppOffer("weekly"));
        print("store product of yearly: " + provider.getStoreProduct("yearly"));
        print("provider: " + provider);
    }

    /**
     * The fixed prefix lets this output be picked out from Robolectric's own logging.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    public void onPurchaseServiceConnected() {
        print("purchase service connected");
    }

    @Override
    public void onPurchaseServiceDisconnected() {
        print("purchase service disconnected");
    }

    @Override
    public void onFailure(Exception exception) {
        print("purchase service failure: " + exception.getMessage());
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        // Prints the store's raw purchase JSON for the purchase that succeeded.
        print("purchase succeeded: " + purchase.getOriginalJson());
    }

    @Override
    public void onPurchaseFailure(int errorCode, String message) {
        // The error code is printed as a number; it is one of the PurchaseController ERROR_CODE_*
        // values.
        print("purchase failed (" + errorCode + "): " + message);
    }
}
