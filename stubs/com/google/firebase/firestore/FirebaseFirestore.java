/*
 * Stand-in for Firebase Firestore, the cloud document store (not served here): a small local store
 * read from the JSON file that the system property "firestore.file" names, shaped
 * {"collection": {"document": {"field": value, ...}}}; a JSON array is read as an ArrayList. Listeners are called once, on the main thread.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseFirestore {

    public static final String FILE_PROPERTY = "firestore.file";

    /**
     * New each call; Firebase's getInstance returns one default instance.
     */
    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore();
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }

    public static class CollectionReference {
        private final String path;

        CollectionReference(String path) {
            this.path = path;
        }

        public DocumentReference document(String id) {
            return new DocumentReference(path, id);
        }
    }

    public static class DocumentReference {
        private final String collection;
        private final String id;

        DocumentReference(String collection, String id) {
            this.collection = collection;
            this.id = id;
        }

        /**
         * Calls the listener once and returns nothing; Firestore calls it again on each change and
         * returns a registration to remove it.
         */
        public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
            new Handler(Looper.getMainLooper()).post(() -> {
                JSONObject document;
                try {
                    String json = new String(Files.readAllBytes(Paths.get(System.getProperty(FILE_PROPERTY))), "UTF-8");
                    JSONObject documents = new JSONObject(json).optJSONObject(collection);
                    document = documents == null ? null : documents.optJSONObject(id);
                } catch (Exception e) {
                    listener.onEvent(null, new FirebaseFirestoreException("The store cannot be read", e));
                    return;
                }
                listener.onEvent(new DocumentSnapshot(document == null ? null : toMap(document)), null);
            });
        }
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) list.add(array.opt(i));
                value = list;
            }
            // Nested objects stay JSONObject, unlike Firestore's Map.
            map.put(key, value);
        }
        return map;
    }
}
