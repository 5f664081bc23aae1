/*
 * Runs the app once so a person can look at it: nothing is asserted, and the printed tree is the
 * whole result. Each line shows a view's class, its id entry name, its text if it is a TextView,
 * and its item count if it is a list.
 */
package com.dalnetec.cartoon.artphotoeffects;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the service stand-in on a free loopback port,
 * three pictures on the phone, then the launcher activity, whose screen it prints.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Service stand-in at " + AppHost.startService().address());
        AppHost.putPicture("beach.jpg", Color.rgb(30, 120, 200));
        AppHost.putPicture("forest.jpg", Color.rgb(40, 150, 60));
        AppHost.putPicture("sunset.jpg", Color.rgb(230, 110, 40));
        Activity activity = AppHost.launch();
        // A condition that never holds turns waitFor into a plain three-second run of the main
        // looper. That gives network replies and image loads time to land before printing.
        AppHost.waitFor(3, () -> false);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Views without an id print no name. The others print their resource entry name, such as
        // #list.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A list prints only its item count.
        String items = view instanceof RecyclerView ? " items=" + ((RecyclerView) view).getAdapter().getItemCount() : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + items);
        // Children of a RecyclerView are not walked, because which items are bound depends on
        // layout. Each deeper level indents by two more spaces.
        if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
