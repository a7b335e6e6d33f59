/*
 * Subclasses ChoiceScriptActivity, changing only shouldShowTitle, which always answers true.
 */
package com.lanrador.wraiths;

import com.lanrador.choicescript.ChoiceScriptActivity;

public class WraithsOfSentinel extends ChoiceScriptActivity {
    @Override
    public boolean shouldShowTitle() {
        return true;
    }
}
