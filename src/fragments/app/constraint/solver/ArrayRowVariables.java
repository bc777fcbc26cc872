/*
 * Stores one row's sparse coefficients as a singly linked list threaded through three parallel
 * arrays, with nodes kept in ascending variable-id order. Slots are handed out in sequence until
 * the arrays run out, then freed slots are reused, and only then are the arrays doubled. add sums
 * into an existing coefficient and drops values within 0.001 of zero, while put overwrites; both
 * share the same slot choice and ordered insertion. Every traversal starts at head and stops at -1
 * or after size steps. Inserting a term always bumps the variable's referenceCount and registers
 * it with the owning row; removing one decrements the count and unregisters it only when the flag
 * is true.
 */
package app.constraint.solver;

import com.google.android.gms.internal.ads.GC;
import com.google.android.gms.internal.ads.ye;

import java.util.Arrays;

/**
 * Row variables kept as a linked list inside parallel arrays,
 * ordered by variable id; freed slots are marked with -1.
 */
public final class ArrayRowVariables implements RowVariables
{
    /**
     * Number of live nodes; traversals use it as a step limit, and while it is below the array
     * length a freed slot is searched for before growing.
     */
    public int size;
    /**
     * Current array length, doubled whenever no free slot is left, so 8 grows to 16, then 32.
     */
    public int capacity = 8;
    /**
     * Variable id per slot, or -1 once remove frees the slot.
     */
    public int[] variableIds = new int[capacity];
    /**
     * Slot of the next node for each slot, with -1 ending the list.
     */
    public int[] nextIndices = new int[capacity];
    public float[] values = new float[capacity];
    /**
     * Slot of the first node, which holds the smallest id, or -1 when the list is empty.
     */
    public int head = -1;
    /**
     * While filled is false, the highest slot handed out so far, so the next insert takes
     * lastIndex + 1; once filled, the slot freed by the latest removal, which the next insert
     * tries first.
     */
    public int lastIndex = -1;
    /**
     * Becomes true when sequential slots run past the array end, which switches slot choice to
     * reuse; growing the arrays resets it.
     */
    public boolean filled = false;
    public final ye eq;
    /**
     * Owning row, passed to addToRow and removeFromRow.
     */
    public final SolverRow variables;

    public ArrayRowVariables(SolverRow row, ye cache)
    {
        size = 0;
        variables = row;
        eq = cache;
    }

    @Override
    public final void add(SolverVariable variable, float value, boolean flag)
    {
        // Coefficients strictly between -0.001 and 0.001 count as zero and are never stored.
        if (value > -0.001F && value < 0.001F) {
            return;
        }
        // On an empty list the first node always goes into slot 0 and becomes head, and lastIndex
        // moves from -1 to 0.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.referenceCount++;
            variable.addToRow(variables);
            size++;
            if (!filled)
            {
                lastIndex++;
                if (lastIndex >= variableIds.length)
                {
                    filled = true;
                    lastIndex = variableIds.length - 1;
                }
            }
            return;
        }
        // Walks the whole list looking for the same id, while previous tracks the last node with a
        // smaller id so that a new node can be linked right after it and ids stay ascending.
        int current = head;
        int previous = -1;
        int counter = 0;
        do
        {
            // The end of the list was reached without a match, so a slot is chosen. Sequential
            // mode takes lastIndex + 1. Reuse mode takes the slot in lastIndex only if it is still
            // marked -1; otherwise the array length forces the scan below.
            if (current == -1 || counter >= size)
            {
                if (filled)
                    current = variableIds[lastIndex] != -1 ? variableIds.length : lastIndex;
                else
                    current = lastIndex + 1;

                // A -1 slot is scanned for only when there are fewer nodes than slots.
                if (current >= variableIds.length && size < variableIds.length)
                {
                    for (int index = 0; index < variableIds.length; index++)
                    {
                        if (variableIds[index] != -1)
                            continue;
                        current = index;
                        break;
                    }
                }
                // With no free slot, the arrays are doubled with their contents copied, and the
                // first new slot is used. Example: 8 slots in use gives capacity 16 and current 8,
                // and lastIndex reaches 8 after the increment below.
                if (current >= variableIds.length)
                {
                    current = variableIds.length;
                    capacity = capacity * 2;
                    filled = false;
                    lastIndex = current - 1;
                    values = Arrays.copyOf(values, capacity);
                    variableIds = Arrays.copyOf(variableIds, capacity);
                    nextIndices = Arrays.copyOf(nextIndices, capacity);
                }
                variableIds[current] = variable.id;
                values[current] = value;
                // Splices the node after the last smaller-id node, or at the head when every
                // existing id is larger. Example: ids 2, 5, 9 and a new id 7 link as 5 -> 7 -> 9.
                if (previous != -1)
                {
                    nextIndices[current] = nextIndices[previous];
                    nextIndices[previous] = current;
                } else
                {
                    nextIndices[current] = head;
                    head = current;
                }
                variable.referenceCount++;
                variable.addToRow(variables);
                size++;
                if (!filled)
                    lastIndex++;
                if (lastIndex >= variableIds.length)
                {
                    filled = true;
                    lastIndex = variableIds.length - 1;
                }
                break;
            }
            // The variable is already present, so the coefficients are summed and near-zero
            // results are snapped to exactly 0. Example: a stored 0.5 plus -0.4995 gives 0.0005,
            // which becomes 0 and unlinks the node.
            if (variableIds[current] == variable.id)
            {
                value += values[current];
                if (value > -0.001F && value < 0.001F)
                    value = 0.0F;
                values[current] = value;
                if (value == 0.0F)
                {
                    if (current == head)
                        head = nextIndices[current];
                    else
                        nextIndices[previous] = nextIndices[current];
                    if (flag)
                        variable.removeFromRow(variables);
                    // In reuse mode the unlinked slot is offered to the next insert through
                    // lastIndex.
                    if (filled)
                        lastIndex = current;
                    variable.referenceCount--;
                    size--;
                }
                break;
            }
            if (variableIds[current] < variable.id)
                previous = current;
            current = nextIndices[current];
            counter++;
        } while (true);
    }

    /**
     * Substitutes a row's definition for its subject. Takes this list's coefficient c of
     * row.variable (0 if absent), removes that term, and adds c times each of row's terms through
     * add, so matching terms merge and cancellations drop out. Example: c = 2 with row terms y:1
     * and z:-4 adds y:2 and z:-8. Returns c so the caller can scale row.constant.
     */
    @Override
    public final float useRow(SolverRow row, boolean flag)
    {
        float value = coefficientOf(row.variable);
        remove(row.variable, flag);
        RowVariables rowVars = row.vars;
        int count = rowVars.getSize();
        for (int index = 0; index < count; index++) {
            SolverVariable variable = rowVars.getVariableAt(index);
            add(variable, rowVars.coefficientOf(variable) * value, flag);
        }

        return value;
    }

    /**
     * Sets a coefficient outright. An existing term is overwritten rather than summed, exactly 0
     * deletes the term and unregisters the variable, and no near-zero threshold applies. New terms
     * use the same slot choice and ordered insertion as add.
     */
    @Override
    public final void put(SolverVariable variable, float value)
    {
        if (value == 0.0F)
        {
            remove(variable, true);
            return;
        }
        if (head == -1)
        {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.referenceCount++;
            variable.addToRow(variables);
            size++;
            if (!filled)
            {
                lastIndex++;
                if (lastIndex >= variableIds.length)
                {
                    filled = true;
                    lastIndex = variableIds.length - 1;
                }
            }
            return;
        }
        int current = head;
        int previous = -1;
        int counter = 0;
        do
        {
            if (current == -1 || counter >= size)
            {
                if (filled)
                    current = variableIds[lastIndex] != -1 ? variableIds.length : lastIndex;
                else
                    current = lastIndex + 1;

                if (current >= variableIds.length && size < variableIds.length)
                {
                    for (int index = 0; index < variableIds.length; index++)
                    {
                        if (variableIds[index] != -1)
                            continue;
                        current = index;
                        break;
                    }
                }
                if (current >= variableIds.length)
                {
                    current = variableIds.length;
                    capacity = capacity * 2;
                    filled = false;
                    lastIndex = current - 1;
                    values = Arrays.copyOf(values, capacity);
                    variableIds = Arrays.copyOf(variableIds, capacity);
                    nextIndices = Arrays.copyOf(nextIndices, capacity);
                }
                variableIds[current] = variable.id;
                values[current] = value;
                if (previous != -1)
                {
                    nextIndices[current] = nextIndices[previous];
                    nextIndices[previous] = current;
                } else
                {
                    nextIndices[current] = head;
                    head = current;
                }
                variable.referenceCount++;
                variable.addToRow(variables);
                size++;
                if (!filled)
                    lastIndex++;
                // Having as many nodes as slots also switches to reuse mode, so the next insert
                // goes through the free-slot scan or growth.
                if (size >= variableIds.length)
                    filled = true;
                if (lastIndex >= variableIds.length)
                {
                    filled = true;
                    lastIndex = variableIds.length - 1;
                }
                break;
            }
            if (variableIds[current] == variable.id)
            {
                values[current] = value;
                break;
            }
            if (variableIds[current] < variable.id)
                previous = current;
            current = nextIndices[current];
            counter++;
        } while (true);
    }

    /**
     * Position counts nodes in list order, which is ascending id order rather than slot order;
     * out-of-range positions return 0.
     */
    @Override
    public final float coefficientAt(int position)
    {
        int counter = 0;
        int current = head;
        while (current != -1)
        {
            if (counter >= size)
                break;
            if (counter == position)
                return values[current];
            current = nextIndices[current];
            counter++;
        }

        return 0.0F;
    }

    /**
     * Searches linearly by id; an absent variable reads as 0.
     */
    @Override
    public final float coefficientOf(SolverVariable variable)
    {
        int counter = 0;
        int current = head;
        while (current != -1)
        {
            if (counter >= size)
                break;
            if (variableIds[current] == variable.id)
                return values[current];
            current = nextIndices[current];
            counter++;
        }

        return 0.0F;
    }

    /**
     * Scales each stored coefficient in place; the results are not checked against the zero
     * threshold.
     */
    @Override
    public final void divide(float divisor)
    {
        int counter = 0;
        int current = head;
        while (current != -1)
        {
            if (counter >= size)
                break;
            values[current] = values[current] / divisor;
            current = nextIndices[current];
            counter++;
        }
    }

    @Override
    public final boolean contains(SolverVariable variable)
    {
        if (head == -1)
            return false;
        int counter = 0;
        int current = head;
        do
        {
            if (current == -1)
                return false;
            if (counter >= size)
                return false;
            if (variableIds[current] == variable.id)
                return true;
            current = nextIndices[current];
            counter++;
        } while (true);
    }

    @Override
    public final void invert()
    {
        int counter = 0;
        int current = head;
        while (current != -1)
        {
            if (counter >= size)
                break;
            values[current] = values[current] * -1F;
            current = nextIndices[current];
            counter++;
        }
    }

    /**
     * Unregisters each variable from the owning row and then resets the list to empty. Slot
     * contents stay in place, and with filled false the next inserts use slots from 0 upward.
     */
    @Override
    public final void clear()
    {
        int counter = 0;
        int current = head;
        while (current != -1)
        {
            if (counter >= size)
                break;
            // Stored ids are turned back into variables through the array held by eq, and a null
            // entry is skipped.
            SolverVariable variable = ((SolverVariable[])eq.A)[variableIds[current]];
            if (variable != null)
                variable.removeFromRow(variables);
            current = nextIndices[current];
            counter++;
        }
        head = -1;
        lastIndex = -1;
        filled = false;
        size = 0;
    }

    @Override
    public final int getSize()
    {
        return size;
    }

    /**
     * Uses the same positional walk as coefficientAt, resolving the id through eq; returns null
     * past the end.
     */
    @Override
    public final SolverVariable getVariableAt(int position)
    {
        int counter = 0;
        int current = head;
        while (current != -1)
        {
            if (counter >= size)
                break;
            if (counter == position)
                return ((SolverVariable[])eq.A)[variableIds[current]];
            current = nextIndices[current];
            counter++;
        }

        return null;
    }

    /**
     * Unlinks the variable's node and returns its coefficient, or 0 when the variable is absent.
     * Unlike add, it marks the slot -1 so the free-slot scan can reuse it. Here previous follows
     * every node, so it is always the direct predecessor.
     */
    @Override
    public final float remove(SolverVariable variable, boolean flag)
    {
        if (head == -1)
            return 0.0F;
        int previous = -1;
        int counter = 0;
        int current = head;
        do
        {
            if (current == -1)
                break;
            if (counter >= size)
                break;
            if (variableIds[current] == variable.id)
            {
                if (current == head)
                    head = nextIndices[current];
                else
                    nextIndices[previous] = nextIndices[current];
                if (flag)
                    variable.removeFromRow(variables);
                variable.referenceCount--;
                size--;
                variableIds[current] = -1;
                if (filled)
                    lastIndex = current;
                // The coefficient is still readable because only the id was cleared.
                return values[current];
            }
            previous = current;
            current = nextIndices[current];
            counter++;
        } while (true);
        return 0.0F;
    }

    /**
     * Builds one value : variable segment per node in list order, passing the text so far and an
     * arrow separator to GC.g.
     */
    @Override
    public final String toString()
    {
        String s = "";
        int counter = 0;
        int current = head;
        while (current != -1)
        {
            if (counter >= size)
                break;
            String prefix = GC.g(s, " -> ") + values[current] + " : ";
            s = prefix + ((SolverVariable[])eq.A)[variableIds[current]];
            current = nextIndices[current];
            counter++;
        }
        return s;
    }
}
