/*
 * Wraps train search results into Journey objects for one date and answers filter queries over
 * them. The constructor builds the alternatives first, each without alternatives of its own, and
 * hands that one list to every main Journey. collectStationNames and collectDepartureHours gather
 * the distinct coach class names and departure hours, and filterTrains asks each Journey for its
 * variants matching the chosen values.
 */
package com.garratro.billet.clientv2.trainfilter;

import android.text.TextUtils;

import com.garratro.billet.commonlib.data.dtotrain.TrainResult;
import com.garratro.billet.commonlib.data.dtotrain.CoachSeats;
import com.garratro.billet.commonlib.data.dtotrain.Journey;
import com.garratro.billet.commonlib.data.dtotrain.JourneyStep;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrainFilter {
    private final List<Journey> trains;

    public TrainFilter(List<TrainResult> travels,
                       List<TrainResult> alternatives,
                       String date
    ) throws ParseException {
        // Stays null when no alternatives are given, and Journey receives that null; an empty
        // input list yields an empty list instead.
        List<Journey> alternativesConverted = null;
        if (alternatives != null) {
            alternativesConverted = new ArrayList<>();
            for (TrainResult alternative : alternatives) {
                alternativesConverted.add(new Journey(alternative, date, null));
            }
        }

        this.trains = new ArrayList<>();

        for (TrainResult travel: travels) {
            trains.add(new Journey(travel, date, alternativesConverted));
        }
    }

    /**
     * Collects distinct non-empty coach class names from the service points of every step, across
     * main trains and their alternatives; the set merges repeats.
     */
    public Set<String> collectStationNames() {
        Set<String> result = new HashSet<>();

        for (Journey train : trains) {
            for (JourneyStep step : train.getSteps()) {
                for (CoachSeats coachSeats : step.getServicePoints()) {
                    if (!TextUtils.isEmpty(coachSeats.getCoachClassName())) {
                        result.add(coachSeats.getCoachClassName());
                    }
                }
            }
            if (train.getAlternatives() != null) {
                for (Journey train2 : train.getAlternatives()) {
                    for (JourneyStep step : train2.getSteps()) {
                        for (CoachSeats coachSeats : step.getServicePoints()) {
                            if (!TextUtils.isEmpty(coachSeats.getCoachClassName())) {
                                result.add(coachSeats.getCoachClassName());
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public List<String> collectDepartureHours() {
        Set<Integer> tmp = new HashSet<>();
        for (Journey train : trains) {
            // Uses the default time zone; a departure at 14:35 contributes 14.
            Calendar cal = Calendar.getInstance();
            cal.setTime(train.getDepartureTime());
            tmp.add(cal.get(Calendar.HOUR_OF_DAY));
        }
        List<Integer> sortedList = new ArrayList<>(tmp);
        // Sorting integers before converting keeps numeric order, so "9" precedes "10", unlike a
        // string sort.
        Collections.sort(sortedList);

        List<String> result = new ArrayList<>();
        for (Integer time : sortedList) {
            result.add("" + time);
        }

        return result;
    }

    /**
     * Each train may add several matching variants or none; results follow the order of trains.
     */
    public List<Journey> filterTrains(Set<String> coachClass, Set<String> hours, boolean onlyFreeSeats) {
        List<Journey> journeys = new ArrayList<>();
        for (Journey train : trains) {
            journeys.addAll(train.getMatchingVariants(coachClass, hours, onlyFreeSeats));
        }
        return journeys;
    }
}
