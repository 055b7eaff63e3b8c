/*
 * Base fragment whose back-press hook returns false and whose Observer callback does nothing until
 * a subclass overrides them.
 */
package com.zenmelix.shou.base;

import android.support.v4.app.Fragment;

import java.util.Observable;
import java.util.Observer;

public class BaseFragment extends Fragment implements Observer {

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
