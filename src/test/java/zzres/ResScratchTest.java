package zzres;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.dalnevan.trackattack.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

// scratch check of the resources (res developer); removed after use
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResScratchTest {
    @Test
    public void inflateAll() throws Exception {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.app_theme);
        LayoutInflater inf = LayoutInflater.from(ctx);
        StringBuilder bad = new StringBuilder();
        for (Field f : R.layout.class.getFields()) {
            String n = f.getName();
            if (n.startsWith("abs__") || n.startsWith("sherlock_")) continue;
            try {
                FrameLayout parent = new FrameLayout(ctx);
                View v = inf.inflate(f.getInt(null), parent, false);
                if (!n.startsWith("include_")) {
                    FrameLayout host = new FrameLayout(ctx);
                    host.addView(v);
                    host.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                    host.layout(0, 0, 480, 800);
                    Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                    b.eraseColor(0xFF202020);
                    host.draw(new Canvas(b));
                    try (FileOutputStream o = new FileOutputStream("/tmp/res-work/shots/" + n + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
                }
            } catch (Throwable t) {
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                bad.append(n).append(": ").append(c).append('\n');
            }
        }
        System.out.println("INFLATE FAILURES:\n" + bad);
    }
}
