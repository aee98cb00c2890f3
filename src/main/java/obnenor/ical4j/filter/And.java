/*
 * Combines two filters so a component matches only when both match; the right filter is consulted
 * only after the left one accepts.
 */
package obnenor.ical4j.filter;

import net.fortuna.ical4j.model.Component;

public class And implements ComponentFilter
{
    private ComponentFilter leftFilter;

    private ComponentFilter rightFilter;

    public And(ComponentFilter leftFilter, ComponentFilter rightFilter)
    {
        this.leftFilter = leftFilter;
        this.rightFilter = rightFilter;
    }

    public boolean match(Component comp)
    {
        if (leftFilter.match(comp) && rightFilter.match(comp))
        {
            return true;
        }

        return false;
    }
}
