/*
 * Callback receiving the clicked View and a boolean flag named internal.
 */
package android.view.ext;

import android.view.View;

public interface OnMainItemClickListener {
    public void onClick(View view, boolean internal);
}
