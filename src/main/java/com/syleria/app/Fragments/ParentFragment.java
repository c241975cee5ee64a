/*
 * Base fragment that gives subclasses the host ParentActivity, the isLandscape resource flag and a
 * Realm instance. The Realm is opened in onCreate and closed in onDestroy. It also offers small
 * helpers for swapping fragments, setting click listeners and showing toasts. Subclasses must call
 * super.onCreate before using these fields.
 */
package com.syleria.app.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.syleria.app.Activities.ParentActivity;
import com.syleria.app.R;

import io.realm.Realm;

public class ParentFragment extends Fragment
{
    private String TAG = ParentFragment.class.getSimpleName();
    protected Realm realm;
    protected ParentActivity context;
    protected boolean isLandscape;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast requires every host activity to be a ParentActivity; any other host makes
        // onCreate throw ClassCastException.
        context = (ParentActivity)getActivity();
        isLandscape = context.getResources().getBoolean(R.bool.isLandscape);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        realm.close();
    }

    protected void error(String message)
    {
    }

    protected void changeFragment(Fragment fragment, Bundle bundle)
    {
        // Delegates to the host activity and always targets the contenido_fragmento container.
        context.changeFragment(R.id.contenido_fragmento, fragment, bundle);
    }

    protected void setOnClickListener(View view, View.OnClickListener onClickListener)
    {
        // Null views are skipped, so a layout that lacks a given button does not throw here.
        if(view != null)
        {
            view.setOnClickListener(onClickListener);
        }
    }

    protected void showMessage(String message, boolean isLengthLong)
    {
        Toast.makeText(context, message, isLengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    protected void setTAG(String value)
    {
        TAG = value;
    }
}
