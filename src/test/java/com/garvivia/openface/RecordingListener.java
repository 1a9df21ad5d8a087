/*
 * Builds a Natives.EventListener as a dynamic proxy. Each call's method name and arguments are
 * appended to two lists at the same index. It answers by return type: 77 for int, true for
 * boolean, fixed byte and bitmap objects, and null otherwise. Tests compare these records and
 * answers with what Natives does.
 */
package com.garvivia.openface;

import android.graphics.Bitmap;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A host's EventListener for tests: records each call and answers with fixed values. */
class RecordingListener {
    static final int INT_ANSWER = 77;
    static final byte[] BYTES_ANSWER = {7, 7};
    static final Bitmap BITMAP_ANSWER = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    final List<String> names = new ArrayList<>();
    final List<List<Object>> args = new ArrayList<>();
    final Natives.EventListener listener = (Natives.EventListener) Proxy.newProxyInstance(
            Natives.EventListener.class.getClassLoader(), new Class<?>[] {Natives.EventListener.class},
            (proxy, method, a) -> {
                names.add(method.getName());
                // The proxy passes null for a call without arguments, so that call is stored as an
                // empty list.
                args.add(a == null ? List.of() : Arrays.asList(a));
                return answerFor(method.getReturnType());
            });

    static Object answerFor(Class<?> type) {
        if (type == int.class) return INT_ANSWER;
        if (type == boolean.class) return true;
        if (type == byte[].class) return BYTES_ANSWER;
        if (type == Bitmap.class) return BITMAP_ANSWER;
        return null;
    }
}
