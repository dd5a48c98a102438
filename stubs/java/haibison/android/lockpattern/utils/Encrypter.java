// Stand-in for the lock-pattern library's Encrypter: turns a pattern into its stored form and back.
package haibison.android.lockpattern.utils;

import android.content.Context;

import haibison.android.lockpattern.widget.LockPatternView;

import java.util.List;

public interface Encrypter {

    char[] encrypt(Context context, List<LockPatternView.Cell> pattern);

    List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);
}
