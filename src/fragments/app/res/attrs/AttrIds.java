package app.res.attrs;

/**
 * Styleable attribute ids: three framework attributes followed by app attributes.
 */
public abstract class AttrIds
{
    /**
     * Order matters: TypedArray results are read by position in this array.
     */
    public static final int[] attrs = {16842948, 16842987, 16842993, 2130969046, 2130969047, 2130969048, 2130969049,
            2130969050, 2130969203, 2130969499, 2130969562, 2130969572};
}
