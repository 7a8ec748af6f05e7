/*
 * Robolectric tests of LogOverviewAdapter inside a real RecyclerView: show puts the adapter into
 * an activity's content view, rows are read back through their view holders, and each change is
 * followed by idling the main looper so the adapter's updates are bound before rows are checked.
 * The first test covers ordering, selection callbacks, clicks and select-all; the second checks
 * that a selected file keeps its check mark when row views are reused for other files.
 */
package com.prirovan.connector.sdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogOverviewAdapterTest {

    @Test
    public void showsFilesNewestNameFirstAndReportsClicksAndSelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogOverviewAdapter adapter = new LogOverviewAdapter();
        RecyclerView list = show(activity, adapter);
        final List<File> clicked = new ArrayList<>();
        final List<String> selections = new ArrayList<>();
        adapter.setOnLogClickListener(clicked::add);
        // Each selection change is recorded as name=state, so the list shows which files changed
        // and in what order.
        adapter.setOnSelectionChangeListener((file, selected) -> selections.add(file.getName() + "=" + selected));

        File dir = activity.getFilesDir();
        File second = new File(dir, "log_2.txt");
        // Names sort descending as strings, not numbers: log_2 precedes log_10 because '2' is
        // greater than '1', and log_10 precedes log_1 because it is longer with the same start.
        adapter.initLogFiles(Arrays.asList(new File(dir, "log_1.txt"), new File(dir, "log_10.txt"), second));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("log_2.txt", "log_10.txt", "log_1.txt"), rowNames(list));

        adapter.selectFiles(Collections.singleton(second));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(list, 0).<CheckBox>findViewById(R.id.log_file_checked).isChecked());
        // Exactly one entry: selecting one file reports it once.
        assertEquals(Collections.singletonList("log_2.txt=true"), selections);

        row(list, 1).performClick();
        // The click reports the row's File, which equals a new File with the same path.
        assertEquals(Collections.singletonList(new File(dir, "log_10.txt")), clicked);

        adapter.toggleSelectAll(false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(false, row(list, i).<CheckBox>findViewById(R.id.log_file_checked).isChecked());
        }
        // Clearing all adds only log_2.txt=false, so the listener hears only from files whose
        // state changes.
        assertEquals(Arrays.asList("log_2.txt=true", "log_2.txt=false"), selections);
    }

    @Test
    public void keepsEachFilesSelectionWhenItsRowIsRecycled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogOverviewAdapter adapter = new LogOverviewAdapter();
        RecyclerView list = show(activity, adapter);
        // With no view cache, rows scrolled off go straight to the recycled pool and are rebound
        // to other files, which is what this test exercises.
        list.setItemViewCacheSize(0);
        List<File> files = new ArrayList<>();
        for (int i = 10; i < 70; i++) {
            files.add(new File(activity.getFilesDir(), "log_" + i + ".txt"));
        }
        adapter.initLogFiles(files);
        shadowOf(Looper.getMainLooper()).idle();

        // Sorted descending, log_69.txt is at position 0, so clicking its checkbox selects it.
        row(list, 0).<CheckBox>findViewById(R.id.log_file_checked).performClick();
        list.scrollBy(0, list.getHeight());
        assertOnlyChecked(list, "log_69.txt");
        // Scrolling up twice the height goes past the top, where RecyclerView stops, so position 0
        // is on screen again.
        list.scrollBy(0, -2 * list.getHeight());
        assertOnlyChecked(list, "log_69.txt");
        assertTrue(row(list, 0).<CheckBox>findViewById(R.id.log_file_checked).isChecked());
    }

    private static RecyclerView show(Activity activity, LogOverviewAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        return list;
    }

    private static void assertOnlyChecked(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String shown = row.<TextView>findViewById(R.id.log_file_name).getText().toString();
            // The row's name is the failure message; a row must be checked exactly when it shows
            // the given name.
            assertEquals(shown, shown.equals(name), row.<CheckBox>findViewById(R.id.log_file_checked).isChecked());
        }
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no laid-out row, which
        // fails here with NullPointerException, so callers need the position on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Counts adapter items, not children, so every item must be laid out; three files are.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(row(list, i).<TextView>findViewById(R.id.log_file_name).getText().toString());
        }
        return names;
    }
}
