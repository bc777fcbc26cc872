/*
 * Holds one linear equation of the form subject = constant + sum of coefficient times variable, as
 * toString renders it, with the terms kept in a RowVariables list that is array-backed here. The
 * create methods fill a row, setSubject solves it for a chosen variable, and substitute and
 * dropVariable fold other rows or fixed values into constant. pickPivotCandidate scans the terms
 * for a negative-coefficient variable to pivot on.
 */
package app.constraint.solver;

import com.google.android.gms.internal.ads.GC;
import com.google.android.gms.internal.ads.ye;

import java.util.ArrayList;

public class SolverRow
{
    /**
     * Subject of the row; it is null until setSubject runs and toString shows it as 0.
     */
    public SolverVariable variable;
    public float constant;
    public ArrayList pending;
    public boolean simple;
    public RowVariables vars;

    public SolverRow(ye cache)
    {
        variable = null;
        constant = 0.0F;
        pending = new ArrayList();
        simple = false;
        vars = new ArrayRowVariables(this, cache);
    }

    public final void addError(LinearSystem system, int i) {
        vars.put(system.getVariable(i), 1.0F);
        vars.put(system.getVariable(i), -1F);
    }

    /**
     * Sets constant to the magnitude of amount and the terms to first -1, second +1 and third +1;
     * a negative amount flips all three signs. Example: amount -4 gives constant 4 with first +1,
     * second -1 and third -1. An amount of 0 leaves constant unchanged.
     */
    public final void createRowGreaterThan(SolverVariable first, SolverVariable second, SolverVariable third, int amount)
    {
        boolean negative = false;
        if (amount != 0)
        {
            if (amount < 0)
            {
                amount *= -1;
                negative = true;
            }
            constant = amount;
        }
        if (!negative)
        {
            vars.put(first, -1F);
            vars.put(second, 1.0F);
            vars.put(third, 1.0F);
            return;
        } else
        {
            vars.put(first, 1.0F);
            vars.put(second, -1F);
            vars.put(third, -1F);
            return;
        }
    }

    /**
     * Works like createRowGreaterThan, except that third takes the same sign as first rather than
     * second.
     */
    public final void createRowLowerThan(SolverVariable first, SolverVariable second, SolverVariable third, int amount)
    {
        boolean negative = false;
        if (amount != 0)
        {
            if (amount < 0)
            {
                amount = -1 * amount;
                negative = true;
            }
            constant = amount;
        }
        if (!negative)
        {
            vars.put(first, -1F);
            vars.put(second, 1.0F);
            vars.put(third, -1F);
            return;
        } else
        {
            vars.put(first, 1.0F);
            vars.put(second, -1F);
            vars.put(third, 1.0F);
            return;
        }
    }

    public SolverVariable pickPivot(boolean excluded[])
    {
        return pickPivotCandidate(excluded, ((SolverVariable) (null)));
    }

    /** Returns the variable of kind 3 or 4 with the most negative coefficient, skipping excluded ones. */
    public final SolverVariable pickPivotCandidate(boolean excluded[], SolverVariable exclude)
    {
        int count = vars.getSize();
        SolverVariable best = null;
        float bestValue = 0.0F;
        for (int j = 0; j < count; j++)
        {
            float value = vars.coefficientAt(j);
            // Only negative coefficients qualify. Because the comparison is strict, the first of
            // equal minima is kept, and null is returned when nothing qualifies.
            if (value < 0.0F)
            {
                SolverVariable candidate = vars.getVariableAt(j);
                // excluded is indexed by variable id, and a null array excludes nothing.
                if ((excluded == null || !excluded[candidate.id]) && candidate != exclude)
                {
                    int type = candidate.type;
                    if ((type == 3 || type == 4) && value < bestValue)
                    {
                        bestValue = value;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Solves the row for subject. Any previous subject goes back into the terms with coefficient
     * -1; then subject's coefficient c is removed and constant and every coefficient are divided
     * by -c. Example: 0 = 6 + 2x - 3y solved for y has c = -3 and divisor 3, giving constant 2 and
     * an x coefficient of 2/3.
     */
    public final void setSubject(SolverVariable subject)
    {
        if (variable != null)
        {
            vars.put(variable, -1F);
            variable = null;
        }
        float f = -1F * vars.remove(subject, true);
        variable = subject;
        // A divisor of exactly 1 needs no scaling.
        if (f == 1.0F)
        {
            return;
        } else
        {
            constant = constant / f;
            vars.divide(f);
            return;
        }
    }

    /**
     * Only final variables are folded in: the coefficient times finalValue moves into constant, so
     * coefficient 2 with finalValue 5 adds 10. The flag also unregisters the variable from this
     * row.
     */
    public final void dropVariable(SolverVariable finalVariable, boolean flag)
    {
        if (!finalVariable.isFinal)
        {
            return;
        }
        float f = vars.coefficientOf(finalVariable);
        constant = constant + f * finalVariable.finalValue;
        vars.remove(finalVariable, flag);
        if (flag)
        {
            finalVariable.removeFromRow(this);
        }
    }

    /**
     * Replaces row's subject in this row with row's terms; the coefficient returned by useRow also
     * scales row.constant into this constant.
     */
    public void substitute(SolverRow row, boolean flag)
    {
        float f = vars.useRow(row, flag);
        constant = constant + f * row.constant;
        if (flag)
        {
            row.variable.removeFromRow(this);
        }
    }

    /**
     * Prints the subject or 0, then constant when it is nonzero, then each nonzero term. After the
     * first printed item, negative coefficients get a minus separator and are printed as positive.
     * A coefficient of exactly 1 is omitted, and 0.0 is appended when nothing else was printed.
     */
    @Override
    public String toString()
    {
        String s = GC.g(variable == null ? "0" : "" + variable, " = ");
        boolean flag = false;
        if (constant != 0.0F)
        {
            s = s + constant;
            flag = true;
        }
        int count = vars.getSize();
        for (int j = 0; j < count; j++)
        {
            SolverVariable entry = vars.getVariableAt(j);
            if (entry != null)
            {
                float f = vars.coefficientAt(j);
                if (f != 0.0F)
                {
                    String name = entry.toString();
                    if (flag)
                    {
                        if (f > 0.0F)
                        {
                            s = GC.g(s, " + ");
                        } else
                        {
                            s = GC.g(s, " - ");
                            f *= -1F;
                        }
                    } else
                    if (f < 0.0F)
                    {
                        s = GC.g(s, "- ");
                        f *= -1F;
                    }
                    if (f == 1.0F)
                    {
                        s = GC.g(s, name);
                    } else
                    {
                        s = s + f + " " + name;
                    }
                    flag = true;
                }
            }
        }

        if (!flag) {
            s = GC.g(s, "0.0");
        }

        return s;
    }

    /**
     * Leaves every field at its default, including a null vars; SimpleSolverRow fills them in its
     * own constructor.
     */
    public SolverRow() {}
}
