package com.dalnolix.marshmellonewsongs;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): opens the screen under Robolectric, prints what it shows, then taps each
 * row named in -Drows=1,2 (counted from 0) and prints the screen again. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio268509 screen = Robolectric.buildActivity(Audio268509.class).setup().get();
        host.run();
        print(screen);
        for (String row : System.getProperty("rows", "").split(",")) {
            if (row.trim().length() > 0) {
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                list.findViewHolderForAdapterPosition(Integer.parseInt(row.trim())).itemView.performClick();
                host.run();
                Host.advance(2000);
                System.out.println("-- tapped row " + row.trim());
                print(screen);
            }
        }
    }

    private static void print(Audio268509 screen) {
        System.out.println("toolbar:  " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        System.out.println("controls: " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play")
                + " | title \"" + text(screen, R.id.track_title) + "\" | " + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder line = new StringBuilder("row " + i + ":");
            collect(list.getChildAt(i), line);
            System.out.println(line);
        }
    }

    private static void collect(View view, StringBuilder line) {
        if (view instanceof TextView) {
            line.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }

    private static String text(Audio268509 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
