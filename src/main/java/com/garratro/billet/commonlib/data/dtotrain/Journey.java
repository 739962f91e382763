/*
 * Builds one train itinerary from a TrainResult. Each Step becomes a JourneyStep, the steps are
 * ordered by sequence number, and journeys from rawList that leave later become its alternatives.
 * getMatchingVariants filters by coach class, departure hour and step count, then pairs this
 * journey with each fitting alternative in a trimmed copy whose alternative field holds that pick.
 * segmentIndex and fromAlternative choose which step assignPersons writes passengers to. The
 * object crosses Android components as a Parcelable, and the parcel constructor must read fields
 * in the exact order writeToParcel writes them.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import com.garratro.billet.commonlib.utils.DateFormatUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class Journey implements Parcelable {

    private final List<JourneyStep> steps;
    private final Date arrivalTime;
    private final Date departureTime;
    private final int price;
    private final int duration;

    /**
     * Set only on copies made by getMatchingVariants, where it holds the single alternative chosen
     * for that pairing.
     */
    private Journey alternative = null;
    /**
     * Null when built without a raw list, which getMatchingVariants treats as a journey that
     * stands alone; not null means "pair with one of these".
     */
    private final List<Journey> alternatives;
    /**
     * Step index used by assignPersons, and fromAlternative makes it index the alternative's steps
     * instead. Neither field is parcelled, so a recreated Journey starts at 0 and false.
     */
    public int segmentIndex = 0;
    public boolean fromAlternative = false;

    protected Journey(Parcel in) {
        long tmpDepartureTime = in.readLong();
        // A stored 0 marks a missing date, mirroring what writeToParcel writes for null.
        departureTime = tmpDepartureTime == 0 ? null : new Date(tmpDepartureTime);
        long tmpArrivalTime = in.readLong();
        arrivalTime = tmpArrivalTime != 0 ? new Date(tmpArrivalTime) : null;
        duration = in.readInt();
        price = in.readInt();
        steps = in.createTypedArrayList(JourneyStep.CREATOR);
        alternatives = in.createTypedArrayList(Journey.CREATOR);
        alternative = in.readParcelable(Journey.class.getClassLoader());
    }

    /**
     * Copy for one pairing: it shares the same steps list and values but clears both alternative
     * fields, so the caller can attach exactly one choice.
     */
    private Journey(Journey that){
        this.alternatives = null;
        this.steps = that.steps;
        this.arrivalTime = that.arrivalTime;
        this.departureTime = that.departureTime;
        this.price = that.price;
        this.duration = that.duration;
        this.alternative = null;
    }

    public Journey(TrainResult trainResult, String locale, List<Journey> rawList) throws ParseException {
        duration = trainResult.duration.intValue();
        price = trainResult.startingPrice.intValue();
        departureTime = DateFormatUtils.parseDate(trainResult.timeStart);
        arrivalTime = DateFormatUtils.parseDate(trainResult.timeFinish);

        steps = new ArrayList<>();
        for (Step step: trainResult.steps){
            steps.add(new JourneyStep(step, locale));
        }
        // Steps arrive in any order, and getDepartureStation and getArrivalStation rely on the
        // first and last entries after this sort.
        Collections.sort(steps, (o1, o2) -> Integer.compare(o1.getSequenceNumber(), o2.getSequenceNumber()));

        if (rawList == null) {
            alternatives = null;
        }
        else {
            alternatives = new ArrayList<>();
            //отсекаем пересекающиеся по времени варианты
            for (Journey alternative : rawList){
                // Strictly later only: with this journey at 10:00, options leaving at 10:00 and
                // 12:30 leave just the 12:30 one.
                if (alternative.departureTime.after(departureTime)){
                    alternatives.add(alternative);
                }
            }
        }
    }

    /**
     * Returns an empty list if this journey fails the class or hour check, and [this] when
     * alternatives is null. Otherwise it returns one copy per alternative whose steps pass the
     * class check, without checking the alternative's hour. An empty alternatives list therefore
     * yields no variants.
     */
    public List<Journey> getMatchingVariants(Set<String> coachClasses, Set<String> departureTimes, boolean allowMultiStep){
        List<Journey> matchingVariants = new ArrayList<>();
        if (allStepsMatch(coachClasses, allowMultiStep)){
            if (departsAtAllowedHour(departureTimes)) {
                if (alternatives == null) {
                    matchingVariants.add(this);
                } else {
                    for (Journey alternative : alternatives) {
                        if (alternative.allStepsMatch(coachClasses, allowMultiStep)) {
                            Journey possibleTrip = new Journey(this);
                            possibleTrip.alternative = alternative;
                            matchingVariants.add(possibleTrip);
                        }
                    }
                }
            }
        }
        return matchingVariants;
    }

    private boolean allStepsMatch(Set<String> coachClasses, boolean allowMultiStep){
        // Example: with coachClasses {A}, steps offering [A, B] and [C] count 1 correct of 2, so
        // the result is false; a journey with no steps passes since 0 == 0.
        if (!allowMultiStep && steps.size() > 1) return false;
        int correctSteps = 0;
        for (JourneyStep journeyStep : steps) {
            boolean stepCorrect = false;
            for (CoachSeats coachSeats : journeyStep.getServicePoints()) {
                //если класс есть в списке разрешенных классов
                if (coachClasses.contains(coachSeats.getCoachClassName())) {
                    stepCorrect = true; //достаточно одного подходящего класса
                    break;
                }
            }
            if (stepCorrect) correctSteps++;
        }
        return correctSteps == steps.size();
    }

    private boolean departsAtAllowedHour(Set<String> departureTimes){
        // The hour is taken in the device's default time zone as 0 to 23 with no leading zero, so
        // a 09:45 departure must match the string "9".
        Calendar c = Calendar.getInstance();
        c.setTime(getDepartureTime());
        return departureTimes.contains("" + c.get(Calendar.HOUR_OF_DAY));
    }

    public static final Creator<Journey> CREATOR = new Creator<Journey>() {
        @Override
        public Journey createFromParcel(Parcel in) {
            return new Journey(in);
        }

        @Override
        public Journey[] newArray(int size) {
            return new Journey[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDuration() {
        return duration;
    }

    public int getPrice() {
        return price;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    public StationRef getDepartureStation(){
        // This and getArrivalStation assume at least one step; an empty list throws
        // IndexOutOfBoundsException.
        return steps.get(0).getFromStation();
    }

    public StationRef getArrivalStation(){
        return steps.get(steps.size()-1).getToStation();
    }

    public Journey getAlternative() {
        return alternative;
    }

    /**
     * Returns a copy so callers can't change this journey's list, or null for a stand-alone
     * journey.
     */
    public List<Journey> getAlternatives() {
        if (alternatives != null) {
            return new ArrayList<>(alternatives);
        } else
        return null;
    }

    public List<JourneyStep> getSteps(){
        return new ArrayList<>(steps);
    }

    /**
     * getSteps copies only the list, so the step picked from the alternative is the same object
     * and receives the persons. The given list is copied so that later changes by the caller don't
     * reach the step.
     */
    public void assignPersons(List<TrainPerson> persons){
        (this.fromAlternative ? alternative.getSteps() : steps).get(segmentIndex).persons = new ArrayList<>(persons);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(departureTime != null ? departureTime.getTime() : 0);
        dest.writeLong(arrivalTime != null ? arrivalTime.getTime() : 0);
        dest.writeInt(duration);
        dest.writeInt(price);
        dest.writeTypedList(steps);
        // A null alternatives list is written as -1 and read back as null by createTypedArrayList,
        // which keeps the stand-alone case intact.
        dest.writeTypedList(alternatives);
        dest.writeParcelable(alternative, flags);
    }
}
