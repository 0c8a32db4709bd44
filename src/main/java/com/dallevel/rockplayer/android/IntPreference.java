/*
 * Edit-text preference that stores its value as an int rather than text. The change listener
 * parses the typed text, persists the number itself and refuses the base class's own save.
 * onSetInitialValue loads the int back into the edit field.
 */
package com.dallevel.rockplayer.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class IntPreference extends EditTextPreference {

    public IntPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public IntPreference(Context context) {
        super(context);
        init();
    }
    
    public IntPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int i;
                try {
                    // Text that is not an integer, such as "1.5" or an empty field, is refused and
                    // nothing is stored.
                    i = Integer.parseInt((String)newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                persistInt(i);
                // stored as an int here; the base class would store the text again as a string
                return false;
            }
        });
    }

    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        int value;
        if (restoreValue) {
            // A missing stored value falls back to Setting.defaultSeekInterval. A fresh default is
            // parsed from its string form and then persisted.
            value = getPersistedInt(Setting.defaultSeekInterval);
        } else {
            value = Integer.parseInt((String)defaultValue);
        }
        if (!restoreValue) {
            persistInt(value);
        }
        getEditText().setText(value+"");
    }
}
