package SellaNia;

// Class containing static lookup tables
public class GameTables
{
    // Table A
    public static final int rangesA[][] = {
        {-10, 20},
        {12, 17},
        {0, 0}
    };

    // Table B
    public static final int rangesB[][] = {
        {-10, 65},
        {12, 62},
        {0, 0}
    };

    // Static init flag
    public static final boolean begun = initRanges();

    /**
     * Always returns true; it runs once, when the class constants are initialized, to set
     * begun.
     */
    public static boolean initRanges()
    {
        // Local table that is never read
        int[][] unusedRanges = {
            {-10, 62},
            {12, 52},
            {0, 0}
        };
        return true;
    }
}
