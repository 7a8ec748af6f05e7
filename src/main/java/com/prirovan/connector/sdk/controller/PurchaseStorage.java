/*
 * Persists purchase bookkeeping in a private SharedPreferences file: sets of PurchaseIdentity for
 * registered and assigned purchases, the user each set belongs to, and developer payloads per
 * product. Values are stored as JSON strings through Moshi and read back with readJson, which
 * falls back to an empty collection when a key is missing, empty or cannot be parsed. The
 * registered and assigned sets are each tied to a stored user id and are wiped when requested for
 * a different user. Every write goes through commit, so it is on disk when the method returns.
 */
package com.prirovan.connector.sdk.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores information about a user's purchases.
 */
class PurchaseStorage {

    private final SharedPreferences prefs;

    PurchaseStorage(Context context) {
        this.prefs = context.getSharedPreferences(PurchaseController.PURCHASE_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    @SuppressLint("ApplySharedPref")
    void clearUser() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID);
        editor.commit();
    }

    String getUserId() {
        return this.prefs.getString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, "");
    }

    /** Find the optional data stored for the product when its purchase was started. */
    String getDeveloperPayload(String identifier) {
        Map<String, String> map = loadPayloads();
        // Returns null when no payload was stored for this product or when the stored map cannot
        // be parsed.
        return map.get(identifier);
    }

    Set<PurchaseIdentity> getRegisteredPurchases(String userId) {
        Set<PurchaseIdentity> assignees;
        String key = prefs.getString(PurchaseController.PURCHASE_REGISTRATION_TRACKING_ID, "");
        // Example: with stored id "a", a call with "b" saves an empty set, records "b" and returns
        // empty, and a second call with "b" then loads the stored set. With nothing stored, a call
        // with an empty id matches the default and loads.
        if (!key.equals(userId)) {
            // If other users have logged in with purchases previously, we'll want to clear out
            // the old purchase records. Otherwise, we just return the stored data
            assignees = new HashSet<>();
            saveIdentities(PurchaseController.REGISTERED_PURCHASES, assignees);
            writeString(PurchaseController.PURCHASE_REGISTRATION_TRACKING_ID, userId);
        } else {
            assignees = loadIdentities(PurchaseController.REGISTERED_PURCHASES);
        }
        return assignees;
    }

    Set<PurchaseIdentity> loadIdentities(String key) {
        return readJson(key, identityAdapter(), new HashSet<PurchaseIdentity>());
    }

    private JsonAdapter<Map<String, String>> payloadAdapter() {
        Moshi moshi = new Moshi.Builder()
                .build();
        Type type = Types.newParameterizedType(Map.class, String.class, String.class);
        return moshi.adapter(type);
    }

    private JsonAdapter<Set<PurchaseIdentity>> identityAdapter() {
        Moshi moshi = new Moshi.Builder()
                .build();
        Type type = Types.newParameterizedType(Set.class, PurchaseIdentity.class);
        return moshi.adapter(type);
    }

    Set<PurchaseIdentity> getAssignedPurchases(String userId) {
        Set<PurchaseIdentity> assignees;
        String key = this.prefs.getString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, "");
        // Same reset rule as getRegisteredPurchases but with its own user-id key, so the two sets
        // can belong to different users.
        if (!key.equals(userId)) {
            // If other users have logged in with purchases previously, we'll want to clear out
            // the old purchase records. Otherwise, we just return the stored data
            assignees = new HashSet<PurchaseIdentity>();
            saveIdentities(PurchaseController.ASSIGNED_PURCHASES, assignees);
            writeString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, userId);
        } else {
            assignees = loadIdentities(PurchaseController.ASSIGNED_PURCHASES);
        }
        return assignees;
    }

    private <T> T readJson(String key, JsonAdapter<T> adapter, T defaultValue) {
        T result;
        String json = this.prefs.getString(key, "");
        // A missing key and an empty stored string both give the default.
        if (TextUtils.isEmpty(json)) {
            result = defaultValue;
        } else {
            try {
                result = adapter.fromJson(json);
            } catch (IOException e) {
                e.printStackTrace();
                result = defaultValue;
            }
        }
        return result;
    }

    private Map<String, String> loadPayloads() {
        return readJson("purchase_developer_payloads", payloadAdapter(), new HashMap<String, String>());
    }

    @SuppressLint("ApplySharedPref")
    private void writeString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    void saveIdentities(String key, Set<PurchaseIdentity> identities) {
        writeString(key, identityAdapter().toJson(identities));
    }

    void setDeveloperPayload(String identifier, String payload) {
        // Reads, modifies and rewrites the whole payload map. A null payload deletes the product's
        // entry rather than storing null.
        Map<String, String> map = loadPayloads();
        if (payload == null) {
            map.remove(identifier);
        } else {
            map.put(identifier, payload);
        }
        writeString("purchase_developer_payloads", payloadAdapter().toJson(map));
    }

    /**
     * Only the assigned set is filtered and the registered set is untouched. Identities whose
     * product id differs from productId are kept.
     */
    void removeProductIdentities(String productId) {
        Set<PurchaseIdentity> identities = loadIdentities(PurchaseController.ASSIGNED_PURCHASES);
        Set<PurchaseIdentity> filtered = new HashSet<>();
        for (PurchaseIdentity identity : identities) {
            // If the product id doesn't match, we keep the identity
            if (!identity.getProductId().equals(productId)) {
                filtered.add(identity);
            }
        }
        saveIdentities(PurchaseController.ASSIGNED_PURCHASES, filtered);
    }

    List<Purchase> getUnassignedPurchases(Map<String, Purchase> purchases,
                                          String userId) {
        // This call can itself wipe the assigned set if userId differs from the stored assignment
        // user.
        Set<PurchaseIdentity> assignedPurchases = getAssignedPurchases(userId);
        return excludeIdentities(purchases, assignedPurchases);
    }

    private List<Purchase> excludeIdentities(Map<String, Purchase> purchases,
                                             Set<PurchaseIdentity> excluded) {
        List<Purchase> newPurchases = new ArrayList<>();
        // Only the map's values are used. A purchase is excluded when a PurchaseIdentity built
        // from it equals one in the set, so the result depends on PurchaseIdentity equality.
        for (Purchase purchase : purchases.values()) {
            if (!excluded.contains(new PurchaseIdentity(purchase))) {
                newPurchases.add(purchase);
            }
        }
        return newPurchases;
    }
}
