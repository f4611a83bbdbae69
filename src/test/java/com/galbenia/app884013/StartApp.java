/*
 * Finds the launcher activity by asking the package manager for this package's MAIN/LAUNCHER
 * activities and keeping the one whose class name ends in "." plus the screen name. It builds that
 * activity with the launch intent and calls host.run(3000). Then it measures and lays out the
 * decor view at 360 by 640 pixels, reads the visible recycler rows and controls, and draws the
 * view into a bitmap. Under Robolectric's default mdpi density, one dp is one pixel, so this size
 * matches the w360dp-h640dp qualifier.
 */
package com.galbenia.app884013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, under Robolectric: launches the manifest's launcher entry for
 * the screen named by -Dscreen (Audio457132 by default), lets it run, prints what it shows and
 * writes a PNG of it to target/. Run: mvn -q test -Dtest=StartApp [-Dscreen=Audio457288]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio457132");
        AndroidHost host = new AndroidHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        String activityName = null;

        // If more than one entry matches, the last one wins.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                activityName = info.activityInfo.name;
            }
        }

        if (activityName == null) {
            throw new IllegalArgumentException("No launcher entry " + screen + " in the manifest");
        }

        host.registerMedia(screen);
        launch.setClassName(host.app, activityName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The class named in the manifest is assumed to be an Activity; Class.forName throws if it
        // cannot be found.
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(activityName), launch).setup();
        Activity activity = controller.get();

        // Left 3000 ms before the screen is read.
        host.run(3000);

        View root = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.recycler);

        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        System.out.println("Screen: " + activity.getTitle());

        // Only rows the RecyclerView has laid out are children, so at most what fits in the
        // 640-pixel height is listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);

            // Each row is assumed to contain title and description TextViews; if either is
            // missing, the cast of a null view throws.
            System.out.println("  row " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }

        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Controls shown: " + shownControls(activity.findViewById(R.id.music_controls)));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        File png = new File("target", screen + ".png");

        root.draw(new Canvas(bitmap));

        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Picture: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
        // Drops the services the screen started, so none stay recorded after the test.
        shadowOf(host.app).clearStartedServices();
    }

    /**
     * Returns the resource entry names of the visible leaf views that have ids, each followed by a
     * space. A hidden group hides its whole subtree, and groups add only their children's names,
     * so a visible bar holding a shown "a" and a hidden "b" gives "a ".
     */
    private static String shownControls(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }

        if (view instanceof ViewGroup) {
            StringBuilder names = new StringBuilder();

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names.append(shownControls(((ViewGroup) view).getChildAt(i)));
            }

            return names.toString();
        }

        return (view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) + " " : "");
    }
}
