/*
 * Hosts the login and registration screens as fragments in one container and keeps the action bar
 * in step with whichever fragment is showing. A fragment steers the bar by implementing
 * TitleSetter, ActionbarSetter or SubFragmentIdentifier, and the activity reads these on every
 * back-stack change and whenever a fragment is placed without a back-stack entry. After a
 * registration it logs in through LoginService and a LoginReceiver. Any successful login replaces
 * this activity with MainActivity.
 */
package com.jalvafen.android.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.LoginReceiver;
import com.jalvafen.android.communication.services.LoginService;
import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.fragments.LoginRegisterFragment;
import com.jalvafen.android.interfaces.ActionbarSetter;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.ActionbarListener;
import com.jalvafen.android.listeners.LoginSuccessListener;
import com.jalvafen.android.listeners.RegistrationSuccessListener;
import com.jalvafen.android.listeners.TitleListener;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

public class LoginActivity extends ActionBarActivity implements TitleListener, FragmentReplacer, RegistrationSuccessListener, LoginSuccessListener, FragmentManager.OnBackStackChangedListener, ActionbarListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final ActionBar ab = getSupportActionBar();

        // The up arrow starts hidden; setApplicableUIElements turns it on only for sub-fragments.
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        // On a first create the container is still empty, so this hides the action bar. The first
        // fragment is added without a back-stack entry, so the bar stays hidden until the back
        // stack changes.
        setActionbar();
        // Registering here means each later push or pop refreshes the title, the up arrow and the
        // bar.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Kept off the back stack because this is the first screen. A recreated activity gets its
        // screens back from the saved state, so only the title and bars are set to match them.
        if (savedInstanceState == null)
            replaceFragment(LoginRegisterFragment.newInstance(), false);
        else
            onBackStackChanged();

        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // Pops one screen while any remain, hiding the keyboard first so it does not stay over the
        // previous screen; with an empty back stack the default handling closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            View v = getCurrentFocus();
            if (v != null)
                DataUtilities.hideKeyboard(this, v);
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button behaves like Back, so it pops one screen or closes the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The shorter overloads default to no name, no tag and adding to the back stack; the boolean
     * overloads pass their flag through.
     */
    @Override
    public void replaceFragment(Fragment f) {
        replaceFragment(f, null, true);
    }

    @Override
    public void replaceFragment(Fragment f, String name) {
        replaceFragment(f, name, true);
    }

    @Override
    public void replaceFragment(Fragment f, boolean addToBackstack) {
        replaceFragment(f, null, addToBackstack);
    }

    @Override
    public void replaceFragment(Fragment f, String name, boolean addToBackstack) {
        replaceFragment(f, name, addToBackstack, null);
    }

    @Override
    public void replaceFragment(Fragment f, String name, boolean addToBackstack, String tag) {
        // f replaces whatever sits in R.id.container, and the tag lets it be found later with
        // findFragmentByTag.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction().replace(R.id.container, f, tag);
        if (addToBackstack)
            t = t.addToBackStack(name);
        t.commit();
        // A transaction without a back-stack entry does not fire onBackStackChanged. Commit is
        // also asynchronous, so the container still holds the old fragment, which is why the title
        // and up arrow are taken from f directly.
        if (!addToBackstack) {
            setApplicableTitle(f);
            setApplicableUIElements(f);
        }
    }

    @Override
    public void onLoginSuccess() {
        // finish removes this activity, so Back from MainActivity does not return here.
        Intent intent = new Intent(getBaseContext(),
                MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRegistrationSuccess(String email, String password) {
        // The receiver is registered before the service starts, so it is already in place when the
        // login result comes back.
        new LoginReceiver(true) {

            @Override
            public void onSuccess(int id, String token, Consumer consumer) {
                // The login and token are saved before onLoginSuccess finishes this activity.
                PreferenceUtilities.saveLogin(getApplicationContext(), consumer);
                PreferenceUtilities.saveToken(getApplicationContext(), token);
                Toast.makeText(getApplicationContext(), R.string.login_success, Toast.LENGTH_SHORT).show();
                onLoginSuccess();
            }

            // A login failure after registration returns the user to the first screen and shows the server message.
            @Override
            public void onError(String email, String password, String errorMessage) {
                // A null name with INCLUSIVE pops every back-stack entry, leaving only the
                // fragment that was added off the stack.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }.register(this);

        LoginService.startService(this, email, password);
    }

    /**
     * Returns whatever the container holds now; right after a commit this can still be the
     * previous fragment.
     */
    private Fragment getActiveFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public String getApplicableTitle() {
        return getApplicableTitle(getActiveFragment());
    }

    @Override
    public String getApplicableTitle(Fragment f) {
        // A fragment that does not implement TitleSetter, or a null one, gets the app name.
        if (f instanceof TitleSetter) {
            return ((TitleSetter) f).getTitle(this);
        }
        return getString(R.string.app_name);
    }

    @Override
    public void setApplicableTitle() {
        setApplicableTitle(getActiveFragment());
    }

    @Override
    public void setApplicableTitle(Fragment f) {
        getSupportActionBar().setTitle(getApplicableTitle(f));
    }

    @Override
    public void setActionbar() {
        setActionbar(getActiveFragment());
    }

    @Override
    public void setActionbar(Fragment f) {
        // On Lollipop and later the status bar is recolored as well: dark while the bar shows,
        // transparent while it is hidden.
        if (getActionbar(f)) {
            getSupportActionBar().show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.jalvafen_dark));
            }
        } else {
            getSupportActionBar().hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean getActionbar() {
        return getActionbar(getActiveFragment());
    }

    @Override
    public boolean getActionbar(Fragment f) {
        // The bar is hidden by default, because null and any fragment that does not implement
        // ActionbarSetter give false.
        if (f instanceof ActionbarSetter) {
            return ((ActionbarSetter) f).getActionbar(this);
        }
        return false;
    }

    private void setApplicableUIElements() {
        setApplicableUIElements(getActiveFragment());
    }

    private void setApplicableUIElements(Fragment f) {
        // The up arrow shows only for fragments that report themselves as sub-fragments; null
        // counts as top level.
        boolean isSub = false;
        if (f instanceof SubFragmentIdentifier) {
            isSub = ((SubFragmentIdentifier) f).isSubFragment();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(isSub);
    }

    @Override
    public void onBackStackChanged() {
        // Runs after both pushes and pops, so title, up arrow and bar visibility follow the
        // fragment now in the container.
        setApplicableTitle();
        setApplicableUIElements();
        setActionbar();
    }

}
