package com.ixravio.ion.error;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.util.Validate;
import com.cernerpowerchart.inventory.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.tracing.TraceMachine;

import app.ui.click.ScreenButtonClickListener;

/**
 * A fragment for displaying an error page and a retry button. Adds itself to the ionActivities content view.
 */
@Instrumented
public final class IonErrorFragment extends Fragment implements TraceFieldInterface
{

    /**
     * retry action that can be optionally implemented by the ionActivity
     */
    public interface RetryListener
    {
        /**
         * Called when the retry button on the error page is pressed
         */
        void onRetry();
    }

    /**
     * tag for this fragment
     */
    public static final String tag = IonErrorFragment.class.getName();

    /**
     * key for serializing the error type
     */
    private static final String ERROR_TYPE = "errorType";

    /**
     * Filled in by the New Relic agent through _nr_setTrace.
     */
    public Trace _nr_trace;

    /**
     * listener notified when the retry button is pressed
     */
    public RetryListener retryListener;

    /**
     * the error being shown
     */
    public IonError errorType;

    /**
     * Utility method for hiding ourselves.
     *
     * @param ionActivity the ionActivity to hide ourselves from.
     */
    public static void dismissError(final IonActivity ionActivity)
    {
        // Only this method checks for null; showError dereferences ionActivity directly.
        Validate.checkNotNull(ionActivity, "ionActivity");
        final FragmentManager fragmentManager = ionActivity.getSupportFragmentManager();
        final Fragment currentError = fragmentManager.findFragmentByTag(tag);
        if (currentError != null)
        {
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(currentError);
            // Allows removal after the activity has saved its state without an
            // IllegalStateException; the removal can then be lost if that state is restored.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * utility method for showing ourselves
     *
     * @param ionActivity the ionActivity to show ourselves in.
     * @param error the error we are trying to show.
     * @param layoutId the layout id to attach our fragment to
     */
    public static void showError(final IonActivity ionActivity, final IonError error, final int layoutId)
    {
        final FragmentManager fragmentManager = ionActivity.getSupportFragmentManager();
        final Fragment currentError = fragmentManager.findFragmentByTag(tag);

        // only one error should be showing at a time.
        if (currentError == null)
        {
            final IonErrorFragment fragment = new IonErrorFragment();
            // Set as a field rather than in the arguments bundle, so it survives recreation only
            // through onSaveInstanceState and onCreate.
            fragment.errorType = error;
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(layoutId, fragment, tag);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void _nr_setTrace(final Trace trace)
    {
        _nr_trace = trace;
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        // Only hosts that implement RetryListener get a working retry button.
        if (context instanceof RetryListener)
        {
            retryListener = (RetryListener) context;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        TraceMachine.startTracing("IonErrorFragment");
        // Every enterMethod needs a matching exitMethod before the method returns.
        TraceMachine.enterMethod(null, "IonErrorFragment#onCreate", null);
        super.onCreate(savedInstanceState);
        // After recreation the fragment is rebuilt with no error type, so the saved one is
        // restored here.
        if (savedInstanceState != null && savedInstanceState.getSerializable(ERROR_TYPE) != null)
        {
            errorType = (IonError) savedInstanceState.getSerializable(ERROR_TYPE);
        }
        TraceMachine.exitMethod();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        TraceMachine.enterMethod(null, "IonErrorFragment#onCreateView", null);
        final View view = inflater.inflate(R.layout.fragment_error, container, false);
        final TextView errorMessageView = (TextView) view.findViewById(R.id.errorTextMessageView);
        final TextView errorDetailView = (TextView) view.findViewById(R.id.errorDetailTextView);
        final View retryButton = view.findViewById(R.id.retryButton);
        final ImageView errorIcon = (ImageView) view.findViewById(R.id.errorImageView);

        if (errorType == null)
        {
            // An unset type is shown as a system error.
            errorType = IonError.SYSTEM_ERROR;
        }

        switch (errorType)
        {
        case NO_CONNECTION:
            errorMessageView.setText(R.string.server_error_not_connected);
            errorDetailView.setText(R.string.network_error_message);
            errorIcon.setImageResource(R.drawable.icon_nowifi_large);
            break;
        // Every error other than NO_CONNECTION gets the generic system message and icon.
        default:
            errorMessageView.setText(R.string.system_error_message);
            errorDetailView.setText(R.string.system_error_detail);
            errorIcon.setImageResource(R.drawable.icon_error_large);
        }

        if (retryListener == null)
        {
            // With no listener there is nothing to retry, so the button is removed from layout
            // rather than left inert.
            retryButton.setVisibility(View.GONE);
        }
        else
        {
            retryButton.setOnClickListener(new ScreenButtonClickListener(this));
        }
        TraceMachine.exitMethod();
        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Nothing is saved for a null type; on restore onCreateView then falls back to
        // SYSTEM_ERROR.
        if (errorType != null)
        {
            outState.putSerializable(ERROR_TYPE, errorType);
        }
    }
}
