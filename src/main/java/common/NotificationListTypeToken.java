/*
 * Subclassing TypeToken keeps the generic list type at run time, so Gson can read the history back
 * as NotificationRecords.
 */
package common;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The stored history's type, for JsonStore.
 */
public class NotificationListTypeToken extends TypeToken<ArrayList<NotificationRecord>> {
    public final Type type = getType();
}
