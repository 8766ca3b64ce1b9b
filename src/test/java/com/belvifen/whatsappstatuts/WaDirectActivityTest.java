/*
 * Checks the direct-chat screen in two steps: a country code and a number typed with spaces become
 * a wa.me link in a view intent, and a number of only a dash and spaces starts nothing and shows a
 * toast. The fields and the button are found by walking the view tree, so the test depends on
 * their order in the layout.
 */
package com.belvifen.whatsappstatuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WaDirectActivityTest {

    /**
     * Walks depth-first, each view before its children, so the results follow layout order and
     * fields.get(0) is the first field on screen.
     */
    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    @Test
    public void numberOpensWaMeLinkAndEmptyFieldIsRefused() {
        WaDirectActivity activity = Robolectric.setupActivity(WaDirectActivity.class);
        View root = activity.findViewById(android.R.id.content);
        List<EditText> fields = find(root, EditText.class, new ArrayList<>());
        Button open = find(root, Button.class, new ArrayList<>()).get(0);

        fields.get(0).setText("+33");
        fields.get(1).setText("6 12 34 56 78");
        open.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The plus and the spaces are dropped: "+33" and "6 12 34 56 78" give 33612345678.
        assertEquals("https://wa.me/33612345678", started.getDataString());

        fields.get(1).setText(" - ");
        open.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Remplis l'indicatif et le numéro", ShadowToast.getTextOfLatestToast());
    }
}
