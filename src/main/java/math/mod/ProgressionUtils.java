package math.mod;

public abstract class ProgressionUtils
{
    /* Trouve le dernier élément de la progression qui part de first avec le pas step, sans dépasser last (dans le sens du pas)
   Exemple
   first = 1, last = 8, step = 2 -> résultat 7
   first = 1, last = 8, step = 3 -> résultat 7
   first = 1, last = 8, step = -3 -> résultat 8
*/
    public static final int progressionLast(int first,int last,int step)
    {
        // With step 3, first 1 and last 8, distanceMod(8,1,3) = mod(2 - 1, 3) = 1, so last moves
        // back to 7. If last is not past first in the step's direction, it is returned unchanged.
        if (step > 0)
        {   //Si last est au-dessus de first => on recule last jusqu'au premier élément de la progression
            if (first < last)
                last -= distanceMod(last,first,step);
            //Sinon, le résultat est last
        }
        else if (step < 0)
        {   //Si last est en dessous de first => on avance last jusqu'au premier élément de la progression
            if (first > last)
                last += distanceMod(first,last,-step);
            //Sinon, le résultat est last
        }
        else
            throw new IllegalArgumentException("Step is zero.");

        return last;
    }

    //Modulo toujours positif
    private static final int mod(int x,int y)
    {
        // Java's % keeps the sign of x, so -1 % 3 gives -1 and adding y gives 2. y must be
        // positive, and both callers ensure it.
        int pr = (x %y);
        if (pr < 0) //Si le reste est négatif,
            pr += y;//on le ramène entre 0 et y
        return pr;
    }

    //Écart (>= 0), modulo step, entre first et starting
    private static final int distanceMod(int first,int starting,int step)
    {
        // Gap from starting up to first, taken modulo step and always in 0..step-1.
        return mod(mod(first,step) - mod(starting,step),step);
    }
}
