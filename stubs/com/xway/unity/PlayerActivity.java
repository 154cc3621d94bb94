// Stand-in for the game engine's player activity (com.xway.unity.PlayerActivity): the engine is not
// rebuilt here; this screen says that the player would run here and shows the "unity" extra it got.
package com.xway.unity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        TextView text = new TextView(this);
        text.setText("The game's player would run here.\nunity: " + getIntent().getStringExtra("unity"));
        setContentView(text);
    }
}
