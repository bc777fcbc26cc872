/*
 * Starts in the same empty state as SolverRow but keeps its terms in a LinkedRowVariables instead
 * of the array-backed list.
 */
package app.constraint.solver;

import com.google.android.gms.internal.ads.ye;

import java.util.ArrayList;

public final class SimpleSolverRow extends SolverRow
{
    public SimpleSolverRow(ye cache)
    {
        variable = null;
        constant = 0.0F;
        pending = new ArrayList();
        simple = false;
        vars = new LinkedRowVariables(this, cache);
    }
}
