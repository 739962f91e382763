package com.garratro.billet.clientv2.trainfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.data.dtotrain.Journey;
import com.garratro.billet.commonlib.data.dtotrain.TrainResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class TrainFilterTest {

    /** A train search result as the server sends it: one step per class list. */
    private static String train(String start, String... stepClasses) {
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < stepClasses.length; i++) {
            StringBuilder points = new StringBuilder();
            for (String coachClass : stepClasses[i].split(",")) {
                points.append(points.length() == 0 ? "" : ",").append("{id:1,name:'1',places:[],coachClass:{name:'")
                        .append(coachClass).append("'}}");
            }
            steps.append(i == 0 ? "" : ",").append("{sequenceNumber:").append(i + 1)
                    .append(",fromDate:'").append(start).append("',finishDate:'").append(start)
                    .append("',route:[],from:{name:'A'},to:{name:'B'},train:{name:'T',servicePoints:[")
                    .append(points).append("]}}");
        }
        return "{duration:60,startingPrice:100,timeStart:'" + start + "',timeFinish:'" + start + "',steps:[" + steps + "]}";
    }

    private static List<TrainResult> results(String... trains) {
        return new Gson().fromJson("[" + String.join(",", trains) + "]", new TypeToken<List<TrainResult>>() {}.getType());
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void offersClassesAndHoursInOrder() throws Exception {
        TrainFilter filter = new TrainFilter(
                results(train("2025-03-01T10:15:00", "Second"), train("2025-03-01T09:40:00", "First,Second"),
                        train("2025-03-01T09:05:00", "Sleeper")),
                results(train("2025-03-01T18:00:00", "Couchette")), "en");
        assertEquals(set("First", "Second", "Sleeper", "Couchette"), filter.collectStationNames());
        // numeric order: 9 before 10
        assertEquals(Arrays.asList("9", "10"), filter.collectDepartureHours());
    }

    @Test
    public void keepsTrainsOfAllowedClassHourAndStepCount() throws Exception {
        List<TrainResult> trains = results(train("2025-03-01T09:00:00", "Second"),
                train("2025-03-01T09:30:00", "First"), train("2025-03-01T11:00:00", "Second"),
                train("2025-03-01T09:45:00", "Second", "Second"));
        TrainFilter filter = new TrainFilter(trains, null, "en");

        List<Journey> direct = filter.filterTrains(set("Second"), set("9"), false);
        assertEquals(1, direct.size());
        assertEquals(9 * 60, minutesOfDay(direct.get(0)));

        List<Journey> withChanges = filter.filterTrains(set("Second"), set("9", "11"), true);
        assertEquals(3, withChanges.size());
        assertTrue(filter.filterTrains(set("Sleeper"), set("9", "11"), true).isEmpty());
    }

    @Test
    public void pairsEachTrainWithLaterMatchingReturns() throws Exception {
        TrainFilter filter = new TrainFilter(results(train("2025-03-01T09:00:00", "Second")),
                results(train("2025-03-01T08:00:00", "Second"), train("2025-03-01T17:00:00", "Second"),
                        train("2025-03-01T19:00:00", "First")), "en");
        List<Journey> variants = filter.filterTrains(set("Second"), set("9"), false);
        assertEquals(1, variants.size());
        assertEquals(17 * 60, minutesOfDay(variants.get(0).getAlternative()));
        assertNull(variants.get(0).getAlternatives());
    }

    private static int minutesOfDay(Journey journey) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(journey.getDepartureTime());
        return c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
    }
}
