package com.dalvorio.moonreaderpj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: Robolectric is Android's host here. It starts the app as Android does
 * from the manifest (the application class, then the launcher activity through its lifecycle, and
 * any activity that one starts), then hands it a book file as a VIEW intent when one is given, and
 * prints the visible texts of the screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // JUnitCore passes no arguments to the test, so the book path goes through a system
        // property.
        if (args.length > 0 && args[0].length() > 0)
            System.setProperty("book", new File(args[0]).getAbsolutePath());
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        // Exit code 0 only when the start ran without failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the storage permissions the start asks for, allowed as a user allows them at the prompt
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first activity the manifest gives for MAIN and LAUNCHER in this package.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity screen = run(app, launcher);
        String book = System.getProperty("book");
        if (book != null) {
            // as another app hands a book file over: a VIEW intent to the launcher activity
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book)));
            view.setClassName(app, info.activityInfo.name);
            screen = run(app, view);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    /** Starts the activity of the intent through its lifecycle, then each activity it starts in turn. */
    private static Activity run(Application app, Intent intent) throws Exception {
        Activity screen = null;
        // At most five activities in a row, so a chain of starts always ends.
        for (int i = 0; intent != null && i < 5; i++) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            intent = shadowOf(app).getNextStartedActivity();
            // Intents with no component, meant for other apps, are skipped; only a named class can
            // be built here.
            while (intent != null && intent.getComponent() == null)
                intent = shadowOf(app).getNextStartedActivity();
        }
        return screen;
    }

    private static void print(View v) {
        // isShown is false for hidden views and views inside hidden parents, so the whole subtree
        // is skipped.
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
