// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (not served by any registry):
// a plain view showing "AR" that keeps the last message sent to the engine and its run state.
package com.unity3d.player;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {

    private static String lastMessage;
    private boolean paused = true;

    public UnityPlayer(Context context) {
        super(context);
        TextView label = new TextView(context);
        label.setText("AR");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Records the message as "gameObject.method(message)". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        lastMessage = gameObject + "." + method + "(" + message + ")";
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void quit() {
        paused = true;
        removeAllViews();
    }
}
