/*
 * Base fragment that sends network requests through the application's shared Volley queue, tagging
 * each with a per-instance tag so they can be cancelled as a group. It keeps its host activity
 * from attach until detach and requires that host to be an IonActivity. Requests carrying the tag
 * are cancelled on every pause and again on detach.
 */
package com.ixravio.ion.security;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;

import java.util.UUID;

public abstract class IonFragment extends Fragment implements IonRequestContext {
    public IonActivity ionActivity;
    /**
     * The canonical class name plus a random UUID makes the tag unique per instance, so two
     * fragments of one class never cancel each other's requests.
     */
    public final String requestTag = getClass().getCanonicalName() + UUID.randomUUID();

    public DialogController getDialogs() {
        // Null before attach and after detach, so callers must check.
        return ionActivity != null ? ionActivity.dialogs : null;
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(S request) {
        request.setTag(requestTag);
        RequestQueue requestQueue = IonApplication.instance.getRequestQueue();
        // With no queue, the request is returned tagged but never sent.
        if (requestQueue != null) {
            requestQueue.add(request);
        }
        return request;
    }

    @Override
    public Context getIonContext() {
        return this.getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IonActivity) {
            this.ionActivity = (IonActivity) context;
        } else {
            // Attaching to any other host fails at once.
            throw new IllegalStateException("Host Activity of IonFragment must be an IonActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ionActivity = null;
        RequestHelper.cancelRequestsByTag(requestTag);
    }

    @Override
    public void onPause() {
        super.onPause();
        RequestQueue requestQueue = IonApplication.instance.getRequestQueue();
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }
    }
}
