/*
 * Drives a full launch inside Robolectric. It resolves the launcher activity through the package
 * manager rather than naming it and builds it through setup. It then idles the main looper through
 * TestSupport.idleUntil until the article list shows its first item with a picture, or until 8
 * seconds pass. The decor view is walked to gather visible texts and finally drawn into a bitmap
 * with native graphics. A failed wait only changes the printed header, since the test asserts
 * nothing.
 */
package com.renterix.bz;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here: `mvn -B -ntp test -Dtest=AppLauncher
 * -Dsurefire.failIfNoSpecifiedTests=false`. Surefire's default includes skip this class, so the
 * test run does not start it. It starts the backend stand-in, launches the manifest's launcher
 * activity, waits for the first article page and its first picture, prints the texts on screen and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestSupport.setUp();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first match is taken; with no launcher activity, get(0) throws.
        Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
        final View screen = Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), main)
                .setup().get().getWindow().getDecorView();
        boolean loaded = TestSupport.idleUntil(() -> firstArticleShown(screen));
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("== " + launcher.getName() + (loaded ? "" : " (the article page or its first picture did not load)")
                + " ==\n" + texts);
        // Uses the laid-out size of the decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the process's working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/screen.png ==");
    }

    private static boolean firstArticleShown(View view) {
        // Checks adapter position 1 of the list with id rv_zq_listview; the holder is null until
        // that position is bound.
        if (view instanceof RecyclerView && view.getId() == R.id.rv_zq_listview) {
            RecyclerView.ViewHolder first = ((RecyclerView) view).findViewHolderForAdapterPosition(1);
            ImageView pic = first == null ? null : (ImageView) first.itemView.findViewById(R.id.image_item_art_pic);
            // Counts as shown when the picture view is not visible or once a BitmapDrawable is
            // set, so an article without a picture does not hold up the wait.
            return pic != null && (pic.getVisibility() != View.VISIBLE || pic.getDrawable() instanceof BitmapDrawable);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (firstArticleShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Skips views that are not shown or lie off screen, together with their whole subtree, so
        // only on-screen text is printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
