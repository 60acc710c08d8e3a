/*
 * Boots the app's launcher activity the way a device would, finding it through the package manager
 * instead of naming a class. It then prints the toolbar title, the drawer rows and the visible
 * rows of each list, and draws the whole window into a PNG. printLists walks the content view tree
 * looking for lists, and texts flattens each row's text views into one line. The NATIVE graphics
 * mode is what lets draw produce real pixels for the image.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric as Android would: the launcher activity that the manifest
 * names, then prints what the screen shows and saves the window as target/start.png.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // The first match is used; with no launcher activity in the manifest, get(0) throws.
        String name = found.get(0).activityInfo.name;
        // Aims the intent at that class, so the activity receives the same intent a launcher would
        // give it.
        launch.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setup runs create, start and resume, and visible attaches the window, so the decor view
        // is laid out and has a size for the bitmap.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        // Runs work posted during startup, such as adapter updates, before anything is printed.
        ShadowLooper.idleMainLooper();

        System.out.println("Launcher: " + name);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        System.out.println("Drawer:");
        // Drawer rows are printed through the adapter items' toString, not the views shown.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("  " + drawer.getAdapter().getItem(i));
        }
        printLists(activity.findViewById(R.id.content_frame));

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must already exist, or
        // FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as " + png.getAbsolutePath());
    }

    /** Prints the rows of each list in the screen's own layout. */
    private static void printLists(View view) {
        // A list is printed and not descended into; only attached children, the rows currently
        // laid out, appear.
        if (view instanceof RecyclerView || view instanceof ListView) {
            ViewGroup list = (ViewGroup) view;
            System.out.println("List:");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + texts(list.getChildAt(i)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printLists(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String texts(View view) {
        // A text view gives its text as it is, even when that text is empty.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                // Empty texts are dropped so blank views add no separators: children "A", "" and
                // "B" give "A | B".
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
