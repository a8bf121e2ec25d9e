/*
 * Tracks a job's progress as a raw count against a maximum, along with cancellation and a stored
 * exception; getProgress turns the count into a percentage, and perpetual mode cycles the count
 * for jobs with no known total.
 */
package za.ac.sydario.ctext;

import za.ac.sydario.ctext.utils.Utils;

/**
 * Class for keeping track of processing progress
 */
public class Progress
{			
    public boolean getCancelled()
    {
        return this.cancelled;
    }
    
    public void setCancelled()
    {
        this.cancelled = true;
    }
    
    public boolean getCompleted()
    {
        return (this.progress >= this.maxProgress);
    }
    
    public boolean getIsPerpetual()
    {
        return this.isPerpetual;
    }
    
    public int getProgress()
    {
        // A memory shortfall stores an exception and reports 100, so pollers stop as if finished.
        if(!Utils.hasSufficientMemory())
        {
            this.exception = Utils.getPreventiveMemoryException();
            this.progress = 100;
            return 100;
        }
        
        if(this.isPerpetual)
        {
            // A perpetual job advances in steps of 11 (0, 11, ..., 99, 110) and wraps back to 0 at
            // 110 or beyond, so repeated polls show a cycling bar.
            this.progress +=11;

            if(this.progress >= 110)
            {
                this.progress = 0;
            }
        }

        // Integer percentage of count over maximum, for example 5 of 20 gives 25.
        return (int)(((double)this.progress / this.maxProgress) * 100);
    }
    
    public int getRawProgressValue()
    {
        return this.progress;
    }
    
    public int getProgressMaximum()
    {
        return this.maxProgress;
    }
    
    public Exception getException()
    {
        return this.exception;
    }
    
    public void setException(Exception e)
    {
        this.exception = e;
        // Any stored exception also marks the job cancelled.
        this.cancelled = true;
    }
    
    public void setProgressMaximum(int value)
    {
        if(this.isPerpetual)
        {
            this.isPerpetual = false;//no more perpetual
        }
        
        // Zero or negative values fall back to 100, and setting a maximum ends perpetual mode.
        this.maxProgress = value > 0 ? value : 100;
    }

    protected int progress = 0;
    
    protected boolean isPerpetual = false;
    protected int maxProgress = 100;
    protected Exception exception = null;
    
    private boolean cancelled = false;
}
