/*
 * Abstract base that puts the support Fragment and the BackPressHandler interface on every
 * subclass.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment implements BackPressHandler {
}
