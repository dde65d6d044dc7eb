/*
 * Runs the wrapped Runnable on each click of the view it is attached to; kind selects a switch
 * branch, and every branch makes the same call.
 */
package app.settings;

public final class RunnableClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(android.view.View v) {
        switch (kind) {
            case 0: action.run(); break;
            case 1: action.run(); break;
            case 2: action.run(); break;
            default: action.run(); break;
        }
    }
}
