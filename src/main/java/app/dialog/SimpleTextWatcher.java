package app.dialog;

import android.text.TextWatcher;

/**
 * Gives empty bodies for two TextWatcher callbacks, so subclasses need only afterTextChanged.
 */
abstract class SimpleTextWatcher implements TextWatcher {

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    public void onTextChanged(CharSequence s, int start, int before, int count) {}

}
