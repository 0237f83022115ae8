/*
 * Tracks one token allowance drawn from a volume license: a fixed maximum, a running consumed
 * count, and a status derived from tokens, the expiration date and the obsoletion date. The
 * constructor and refreshBucket copy limits and dates from the license, consumeTokens fills the
 * bucket and hands back any overflow, and renewBucket empties it again. Most state-changing
 * methods finish with updateStatus so the status follows the counters and the clock. OBSOLETE is
 * sticky: updateStatus keeps it while the current time is not before the obsoletion date. Renewal
 * dates come from a Recurrence, either a fixed calendar day or a period added to the last renewal
 * or activation.
 */
package scanserver.licensing.volumelic;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import daltetec.licensing.volumelic.FeatureType;
import daltetec.licensing.volumelic.Recurrence;
import daltetec.licensing.volumelic.VolumeBucketStatus;
import daltetec.licensing.volumelic.VolumeLicense;

public class Bucket implements Serializable, Cloneable {

    private Date activationDate;
    private Date obsoletionDate;
    /**
     * Stays null until renewBucket runs, and fixRenewalDate can set it back to null.
     */
    private Date renewalDate;
    private Date expirationDate;
    /**
     * May briefly be null while refreshBucket or updateStatus clear an OBSOLETE status before
     * working it out again.
     */
    private VolumeBucketStatus status;
    private FeatureType featureType;
    private int priority;
    private long consumedTokens;
    private long maximumTokens;
    private String volumeLicenseUuid;
    private String fileName;

    private Bucket()
    {
    }

    public Bucket(final VolumeLicense volumeLicense, final String fileName, final Date activationDate)
    {
        this.activationDate = activationDate;
        this.obsoletionDate = volumeLicense.getObsoleteDate();
        this.expirationDate = volumeLicense.getExpirationDate();
        this.featureType = volumeLicense.getFeatureType();
        this.priority = volumeLicense.getConsumptionPriority();
        this.maximumTokens = volumeLicense.getNumberOfTokens();
        this.consumedTokens = 0;
        this.volumeLicenseUuid = volumeLicense.getUuid();
        this.fileName = fileName;
        // Status is still null here, so updateStatus skips its OBSOLETE branch and sets DEPLETED,
        // EXPIRED or ACTIVATED; the check below may then override it.
        updateStatus();

        // if bucket is activated after its obsoletion date, mark as permanently obsolete
        if (activationDate.after(this.obsoletionDate)) {
            this.status = VolumeBucketStatus.OBSOLETE;
        }
    }

    public Date getActivationDate()
    {
        return activationDate;
    }

    public Bucket setActivationDate(final Date newActivationDate)
    {
        this.activationDate = newActivationDate;
        return this;
    }

    public Date getExpirationDate()
    {
        return expirationDate;
    }

    public VolumeBucketStatus getStatus()
    {
        return status;
    }

    public Bucket setStatus(final VolumeBucketStatus status)
    {
        this.status = status;
        return this;
    }

    public FeatureType getFeatureType()
    {
        return featureType;
    }

    public int getPriority()
    {
        return priority;
    }

    public long getConsumedTokens()
    {
        return consumedTokens;
    }

    /**
     * Does not call updateStatus, so the caller must refresh the status afterwards.
     */
    public Bucket setConsumedTokens(final long consumedTokens)
    {
        this.consumedTokens = consumedTokens;
        return this;
    }

    public long getMaximumTokens()
    {
        return maximumTokens;
    }

    public String getVolumeLicenseUuid()
    {
        return volumeLicenseUuid;
    }

    public Bucket setFileName(final String fileName)
    {
        this.fileName = fileName;
        return this;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Date getLastRenewalDate()
    {
        return renewalDate;
    }

    public Date calculateRenewalDate(final Recurrence recurrence)
    {
        // Counts from the last renewal if there was one, otherwise from activation.
        final Date startDate = (renewalDate != null ? renewalDate : activationDate);
        return calculateRenewalDate(recurrence, startDate);
    }

    /**
     * Clears a renewal date that lies in the future, so the next calculateRenewalDate counts from
     * the activation date.
     */
    public void fixRenewalDate()
    {
        if (renewalDate != null) {
            Date currentDate = new Date();
            if (renewalDate.after(currentDate)) {
                renewalDate = null;
            }
        }
    }

    /**
     * Empties the bucket and stamps the renewal time. A bucket stuck at OBSOLETE stays OBSOLETE,
     * because updateStatus will not change it.
     */
    public void renewBucket()
    {
        consumedTokens = 0;
        renewalDate = new Date();
        updateStatus();
    }

    /**
     * Returns the tokens this bucket could not cover so the caller can take them from another
     * bucket.
     */
    public long consumeTokens(final long numberOfTokens)
    {
        long tokensLeftAfterConsumption = 0;

        // Already full: nothing is consumed and the whole request is returned.
        if (this.getConsumedTokens() >= this.getMaximumTokens()) {
            // bucket is already depleted
            // update status just to be sure...
            updateStatus();
            // ...and return all the tokens
            tokensLeftAfterConsumption = numberOfTokens;
        }
        else {
            // Example: maximum 100, consumed 80, request 30 gives 110 here and 10 left over;
            // consumption is capped at 100 and 10 is returned. A request of 15 gives 95 and a
            // leftover of -5, which is clamped to 0.
            long newConsumption = this.getConsumedTokens() + numberOfTokens;
            tokensLeftAfterConsumption = newConsumption - this.getMaximumTokens();
            if (tokensLeftAfterConsumption <= 0) {
                tokensLeftAfterConsumption = 0;
            }
            else {
                newConsumption = this.getMaximumTokens();
            }
            this.setConsumedTokens(newConsumption);
            updateStatus();
        }
        return tokensLeftAfterConsumption;
    }

    public long remainingTokens()
    {
        // Can go negative when refreshBucket lowers the maximum below what was already consumed,
        // so it is clamped to 0.
        long remaining = this.getMaximumTokens() - this.getConsumedTokens();
        if (remaining < 0) {
            remaining = 0;
        }
        return remaining;
    }

    public void refreshBucket(final VolumeLicense volumeLicense)
    {
        this.obsoletionDate = volumeLicense.getObsoleteDate();
        this.expirationDate = volumeLicense.getExpirationDate();
        this.priority = volumeLicense.getConsumptionPriority();
        this.maximumTokens = volumeLicense.getNumberOfTokens();

        // 'obsolete' status means 'permanently obsolete',
        // i.e. obsolete based on obsolete date. If
        // this is the case, let's recheck the date
        if (this.status == VolumeBucketStatus.OBSOLETE) {
            Date currentDate = new Date();
            if (currentDate.after(this.obsoletionDate)) {
                this.status = VolumeBucketStatus.OBSOLETE;
            }
            else {
                // The obsoletion date is not reached yet, so the status is cleared and
                // updateStatus works it out from tokens and expiry.
                this.status = null;
            }
        }
        updateStatus();
    }

    /**
     * Takes consumption and activation from another bucket but keeps this bucket's license limits,
     * dates and priority.
     */
    public void copyBucketState(final Bucket bucketToCopy)
    {
        this.consumedTokens = bucketToCopy.getConsumedTokens();
        this.activationDate = bucketToCopy.getActivationDate();
        updateStatus();
    }

    public void copyBucketState(final long consumedTokens, final Date activationDate)
    {
        this.consumedTokens = consumedTokens;
        this.activationDate = activationDate;
        updateStatus();
    }

    /**
     * Checks run in a fixed order, so DEPLETED wins over EXPIRED. For example, a full bucket past
     * its expiration date reports DEPLETED. A null expiration date never expires.
     */
    public void updateStatus()
    {
        Date currentDate = new Date();

        if (this.status == VolumeBucketStatus.OBSOLETE) {
            // if we have a permanently obsolete bucket, 
            // do not allow to override that status.
            if (currentDate.before(this.obsoletionDate)) {
                // set status to null so that it can be overwritten,
                // but do the setting later.
                this.status = null;
            }
            else {
                // just return; status cannot be changed
                return;
            }
        }
        if (this.getConsumedTokens() >= this.getMaximumTokens()) {
            this.status = VolumeBucketStatus.DEPLETED;
        }
        else if (this.expirationDate != null && currentDate.after(this.expirationDate)) {
            this.status = VolumeBucketStatus.EXPIRED;
        }
        else {
            this.status = VolumeBucketStatus.ACTIVATED;
        }
    }

    private static Date calculateRenewalDate(final Recurrence recurrence, final Date renewalStartDate)
    {
        Date candidate = null;

        // The calendar starts at the current time, so in the CALENDAR_DAY case the year and time
        // of day come from now.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        switch (recurrence.getType()) {
        case CALENDAR_DAY:
            // The month value goes straight into Calendar.MONTH, so it must use Calendar's
            // zero-based months.
            calendar.set(Calendar.MONTH, recurrence.getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, recurrence.getDay());
            candidate = calendar.getTime();
            // Example: recurrence January 15, current date in March, start date February 1 of this
            // year. January 15 of this year falls before the start, so the candidate moves to
            // January 15 of next year.
            if (candidate.before(renewalStartDate)) {
                // date was already passed this year, set to next year
                calendar.add(Calendar.YEAR, 1);
                candidate = calendar.getTime();
            }
            break;
        case EVERY_X:
            calendar.setTime(renewalStartDate);
            // The period type is used as a Calendar field constant, for example Calendar.MONTH
            // with a period of 3 adds three months.
            calendar.add(recurrence.getPeriodType(), recurrence.getPeriod());
            candidate = calendar.getTime();
            break;
        default:
            // Any other recurrence type returns null.
            break;
        }

        return candidate;
    }

    @Override
    public Object clone()
    {
        try {
            Bucket bucketClone = (Bucket) super.clone();
            // Date is mutable, so each date is copied to keep the clone independent. Only
            // activationDate is copied without a null check, so it must be set before clone is
            // called.
            bucketClone.activationDate = (Date) activationDate.clone();
            bucketClone.obsoletionDate = obsoletionDate != null ? (Date) obsoletionDate.clone() : null;
            bucketClone.renewalDate = renewalDate != null ? (Date) renewalDate.clone() : null;
            bucketClone.expirationDate = expirationDate != null ? (Date) expirationDate.clone() : null;
            bucketClone.status = status;
            bucketClone.featureType = featureType;
            bucketClone.priority = priority;
            bucketClone.consumedTokens = consumedTokens;
            bucketClone.maximumTokens = maximumTokens;
            bucketClone.volumeLicenseUuid = volumeLicenseUuid;
            bucketClone.fileName = fileName;
            return bucketClone;
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
