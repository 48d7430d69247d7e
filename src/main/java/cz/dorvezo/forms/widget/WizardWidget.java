/*
 * Shows a list of child widgets (the wizard steps) one at a time, keeping the current step's index
 * in the LiveData mPosition, which starts at 0. The constructor binds a listener to every step's
 * condition, so any condition change re-checks the current step. If that step's condition no
 * longer validates, the wizard moves to the next step whose condition does, or notifies finished
 * when none is left. createView observes mPosition and swaps the current step's view into a frame.
 * Listeners that implement WizardWidget.Listener also receive the finished and canceled callbacks.
 */
package cz.dorvezo.forms.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.condition.WizardSkippableCondition;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;
import cz.dorvezo.util.Types;

import java.util.List;

public class WizardWidget extends WidgetList
{
    public WizardWidget(Json.Dict data)
    {
        super(data);
        // With null data no steps are inflated and no conditions are bound, and mShowCancel keeps
        // its default of true.
        if (data != null)
        {
            // true is the fallback value passed to asBool for show_cancel.
            mShowCancel = Types.asBool(data.get(Attributes.SHOW_CANCEL), true);
            inflateChildren(data.get(Attributes.STEPS));

            // Every step needs a condition, because both advancing and the skip button decide from
            // it.
            for (Widget child : mHolder.getChildren())
            {
                Condition condition = child.getCondition();
                if (condition == null)
                {
                    throw new IllegalArgumentException(
                            "Wizard step doesn't have condition. Cannot determine when to progress.");
                }
                // The listener ignores the valid flag and re-reads the condition of whichever step
                // is current.
                condition.bindListener((Condition.Listener) valid -> checkAndMoveToNextCondition());
            }
        }
    }

    @Override
    protected View createView(Activity activity)
    {
        LinearLayout rootView = createParentLayout(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View wizardView = inflater.inflate(R.layout.form_wizard_container_view, rootView, false);

        FrameLayout container = wizardView.findViewById(R.id.wizard_container);
        // mCancelView is assigned before the observer is registered, because the observer calls
        // updateButton, which uses it.
        mCancelView = wizardView.findViewById(R.id.wizard_button_cancel);
        // The activity's lifecycle owns the observer, so position changes are rendered only while
        // it is active; the initial value 0 shows the first step.
        mPosition.observe(activity, position -> onPositionChanged(container, activity, position));

        rootView.addView(wizardView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return rootView;
    }

    protected void onPositionChanged(FrameLayout frameLayout, Activity context, Integer position)
    {
        List<Widget> widgets = mHolder.getChildren();
        // The previous step's view is removed first, so the frame holds only the current step.
        frameLayout.removeAllViews();

        Widget currentWidget = widgets.get(position);
        if (currentWidget == null) return;

        // The button mode is chosen again for each step, from the type of that step's condition.
        updateButton(currentWidget.getCondition() instanceof WizardSkippableCondition);

        View view = currentWidget.getView(context);
        frameLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    protected void updateButton(boolean isSkippable)
    {
        if (isSkippable)
        {
            mCancelView.setText(AndroidUtil.getResources().getString(R.string.next));
            // A skippable step's button advances to the next step whose condition validates,
            // whatever the current step's own condition says.
            mCancelView.setOnClickListener(v -> moveToNextVisible());
            mCancelView.setVisibility(View.VISIBLE);
        }
        else {
            mCancelView.setText(AndroidUtil.getResources().getString(android.R.string.cancel));
            mCancelView.setOnClickListener(v -> mListeners.apply(Listener::onWizardCanceled));
            // A non-skippable step gets a cancel button, which is hidden when show_cancel was
            // false.
            mCancelView.setVisibility(mShowCancel ? View.VISIBLE : View.GONE);
        }
    }

    protected void moveToNextVisible()
    {
        Integer position = mPosition.getValue();
        if (position == null) return;

        List<Widget> widgetList = mHolder.getChildren();
        // The scan starts after the current index. Example: at position 1, with step 2 invalid and
        // step 3 valid, position becomes 3.
        for (int idx = position + 1; idx < widgetList.size(); idx++)
        {
            Widget widget = widgetList.get(idx);
            if (isVisible(widget))
            {
                mPosition.setValue(idx);
                return;
            }
        }

        // This is reached when no later step validates; mPosition is left unchanged.
        mListeners.apply(Listener::onWizardFinished);
    }

    private void checkAndMoveToNextCondition() {
        Integer position = mPosition.getValue();
        if (position == null) return;

        List<Widget> widgetList = mHolder.getChildren();
        Widget present = widgetList.get(position);
        // The wizard advances only when the current step stops validating; changes on other steps
        // leave it in place.
        if (!isVisible(present)) {
            moveToNextVisible();
        }
    }

    private boolean isVisible(Widget widget)
    {
        Condition condition = widget.getCondition();
        // A step counts as visible when its condition validates.
        return condition.validate();
    }

    @Override
    public void bindListener(Item.Listener itemListener)
    {
        super.bindListener(itemListener);
        if (itemListener instanceof WizardWidget.Listener) {
            // The listener is registered both with the parent class and here, so it can also
            // receive the wizard callbacks.
            mListeners.add((Listener) itemListener);
        }
    }

    @Override
    public void unbindListener(Item.Listener itemListener)
    {
        super.unbindListener(itemListener);
        if (itemListener instanceof WizardWidget.Listener) {
            mListeners.remove((Listener) itemListener);
        }
    }

    @Override
    public void setFormController(FormController controller)
    {
        super.setFormController(controller);
        // Each step receives the same controller as the wizard itself.
        mHolder.getChildrenStream().forEach(child -> child.setFormController(controller));
    }

    public static class Attributes extends Widget.Attributes
    {
        public static final String SHOW_CANCEL = "show_cancel";
        public static final String STEPS = "steps";
    }

    public interface Listener extends Item.Listener
    {
        void onWizardFinished();
        void onWizardCanceled();
    }

    private final ListenerHolder<Listener> mListeners = new ListenerHolder<>();

    /**
     * This is an index into mHolder.getChildren(). LiveData.setValue must run on the main thread,
     * so position changes happen there.
     */
    protected final MutableLiveData<Integer> mPosition = new MutableLiveData<>(0);
    protected Boolean mShowCancel = true;
    /**
     * This stays null until createView runs.
     */
    private Button mCancelView;
}
