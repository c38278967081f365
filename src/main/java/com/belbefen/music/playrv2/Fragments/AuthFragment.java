/*
 * A container fragment that, on first creation, puts either the registration fragment or the
 * password sign-in fragment into its child container, choosing by the "type" int argument.
 * newInstance gives empty arguments, so that path shows the sign-in form unless a caller adds
 * "type".
 */
package com.belbefen.music.playrv2.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.R;

/**
 * Holds the sign-in form, or the registration form when the "type" argument is the SignUp ordinal.
 */
public class AuthFragment extends Fragment {

    public AuthFragment() {
    }

    public static AuthFragment newInstance() {
        AuthFragment fragment = new AuthFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth, container, false);

        // Skipped on restore, because the child manager brings back the page already shown;
        // replacing it would discard that restored page.
        if (savedInstanceState == null) {
            // Missing arguments and a missing key both fall back to the Login ordinal, and any
            // value other than the SignUp ordinal gives the sign-in page.
            int type = getArguments() != null ? getArguments().getInt("type", Enums.AuthPageType.Login.ordinal()) : Enums.AuthPageType.Login.ordinal();
            Fragment page = type == Enums.AuthPageType.SignUp.ordinal() ? new EmailRegisterFragment() : new PasswordLoginFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.auth_fragment_container, page).commit();
        }
        return view;
    }
}
