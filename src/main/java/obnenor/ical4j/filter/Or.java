/*
 * Matches when either filter matches; the right filter runs only if the left rejects, and only
 * both rejecting gives false.
 */
package obnenor.ical4j.filter;

import net.fortuna.ical4j.model.Component;

public class Or implements ComponentFilter
{
    private ComponentFilter leftFilter;

    private ComponentFilter rightFilter;

    public Or(ComponentFilter leftFilter, ComponentFilter rightFilter)
    {
        this.leftFilter = leftFilter;
        this.rightFilter = rightFilter;
    }

    public boolean match(Component comp)
    {
        if (!leftFilter.match(comp) && !rightFilter.match(comp))
        {
            return false;
        }

        return true;
    }
}
