package COM.GARDANEX.PANEL;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Crash screen that SketchApplication's handler reopens on; shows the stack trace it passes in the
 * "error" extra.
 */
public class DebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView txtError = new TextView(this);
        txtError.setText(getIntent().getStringExtra("error"));
        txtError.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(txtError);
        setContentView(scroll);
    }
}
