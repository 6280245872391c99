/*
 * Static helpers that each wrap one direct use of an Android or java.nio API: they construct a
 * media session remote-user record, touch delegate info, file system exceptions or a decorated
 * media notification style, or they assign a field on bitmap decode options or editor info.
 * Arguments pass straight through, and no state is kept.
 */
package androidx.tracing;

import android.app.Notification;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void m_3() {
    }

    /**
     * A null options argument throws NullPointerException when the field is assigned.
     */
    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array show through the
     * editor info.
     */
    public static void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }

    /**
     * Like m_3, it has an empty body and no effect.
     */
    public static void m$1() {
    }

    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }
}
