package org.taltanor.taltanor_android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.parse.ParseObject;
import java.io.File;
import java.io.FileOutputStream;
import de.greenrobot.event.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import static org.robolectric.Shadows.shadowOf;

public class ExploreTest extends AppTest {
    @Before public void setUp() { ShadowLog.stream = System.out; }

    static void dump(View v, String indent) {
        String s = indent + v.getClass().getSimpleName() + (v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "") + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v.getVisibility() != View.VISIBLE ? " [hidden]" : "") + " " + v.getWidth() + "x" + v.getHeight();
        System.out.println("DUMP " + s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test public void causesCropEdit() throws Exception {
        settle();
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888); b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BrowseCausesActivity.class).putExtra("userImageUri", Uri.fromFile(f));
        BrowseCausesActivity causes = start(BrowseCausesActivity.class, i);
        waitUntil("pledges", () -> !causes.isProgressShowing());
        settle();
        dump(causes.findViewById(R.id.view_stub), "");
        ParseObject water = sample("Pledge", "charityString", "Clean Water Fund");
        Intent ci = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("userImageUri", Uri.fromFile(f)).putExtra("pledgeId", water.getObjectId());
        com.squareup.picasso.Picasso.with(RuntimeEnvironment.getApplication()).setLoggingEnabled(true);
        CropActivity crop = start(CropActivity.class, ci);
        try { waitUntil("crop", () -> !crop.isProgressShowing()); } catch (Throwable t) { System.out.println("CROP WAIT " + t); }
        dump(crop.findViewById(R.id.view_stub), "");
        crop.findViewById(R.id.cropButton).performClick();
        Intent edit = nextStarted(crop);
        System.out.println("EDIT INTENT " + edit);
        Thread.sleep(1000);
        android.content.pm.ConfigurationInfo ci2 = new android.content.pm.ConfigurationInfo(); ci2.reqGlEsVersion = 0x20000;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(ci2);
        EditPhotoActivity ep = start(EditPhotoActivity.class, edit);
        try { waitUntil("edit", () -> !ep.isProgressShowing()); } catch (Throwable t) { System.out.println("EDIT WAIT " + t); }
        dump(ep.findViewById(R.id.view_stub), "");
        ((android.support.v7.widget.RecyclerView) ep.findViewById(R.id.sticker_sheet_recycler_view)).getChildAt(0).performClick();
        settle();
        ep.saveAndShare();
        Intent share = nextStarted(ep);
        System.out.println("SHARE INTENT " + share);
        Thread.sleep(2000);
        settle();
        ShareActivity sa = start(ShareActivity.class, share);
        settle(); settle();
        dump(sa.findViewById(R.id.view_stub), "");
    }
}
