/*
 * Runnable whose mode chooses one job. The two QR modes build the bitmap on the calling thread,
 * then post a UiTask to the owner's activity UI thread, with code 7 for a DrawerController owner
 * and 24 for a SettingsPanel owner. Fields are reused per mode: source and target swap roles
 * between constructors, and value is a QR argument, a progress value, a byte cap or a toast
 * duration.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import app.plugin.QrCodeBitmap;
import app.plugin.StorageUtil;
import app.plugin.ToastUtil;
import locale.Localizer;

import java.io.File;
import java.io.FileOutputStream;

/** 按 mode 执行：0/1 生成二维码，2 显示安装进度，3 追加写文件，4 显示 Toast。 */
public final class HelperTask implements Runnable {
    public final int mode;
    public final Object source;
    public final Object target;
    public final int value;

    /**
     * Toast mode: duration goes to Toast.makeText only when the custom toast is not shown.
     */
    public HelperTask(Context context, CharSequence text, int duration) {
        this.mode = 4;
        this.source = context;
        this.target = text;
        this.value = duration;
    }

    /**
     * Append mode, with a fixed cap of 98304 bytes checked against the file's existing size.
     */
    public HelperTask(File file, byte[] data) {
        this.mode = 3;
        this.source = file;
        this.value = 98304;
        this.target = data;
    }

    /**
     * Used for modes 0 to 2. Target is the owner or activity, text is the QR content or package
     * label, and value goes to QrCodeBitmap.load or is the progress.
     */
    public HelperTask(Object target, String text, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.source = text;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Bitmap bitmap = QrCodeBitmap.load(value, (String) source);
                ((DrawerController) target).activity.runOnUiThread(new UiTask(this, bitmap, 7));
                return;
            }
            case 1: {
                Bitmap bitmap = QrCodeBitmap.load(value, (String) source);
                ((SettingsPanel) target).activity.runOnUiThread(new UiTask(this, bitmap, 24));
                return;
            }
            case 2: {
                Activity activity = (Activity) target;
                // Progress is shown only for a live activity. The label is the localized
                // installing prefix, a space, then the text.
                if (activity != null && !activity.isFinishing()) {
                    StorageUtil.showDownloadProgress(activity,
                            Localizer.getString("ext.progress", "Installing", "正在安装") + " " + (String) source,
                            value, 20);
                }
                return;
            }
            case 3: {
                File file = (File) source;
                byte[] data = (byte[]) target;
                try {
                    // 超过上限先删除，再重新追加
                    if (value > 0 && file.length() > value) {
                        file.delete();
                    }
                    // Append mode recreates the file if it was just deleted. IO errors are
                    // swallowed.
                    FileOutputStream out = new FileOutputStream(file, true);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
            default: {
                Context context = (Context) source;
                CharSequence text = (CharSequence) target;
                try {
                    // The platform toast is used only when ToastUtil.showCustom returns false.
                    // Exceptions from either call are ignored.
                    if (!ToastUtil.showCustom(context, text)) {
                        Toast.makeText(context, text, value).show();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
