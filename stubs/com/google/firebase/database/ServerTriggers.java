// Stand-in for the app's Firebase server: the work its database triggers did on each write, done here in-process.
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The app reads values that it never works out itself: its server kept them from what was written.
 * FirebaseDatabase.write asks this class, after each write, what the server writes in turn:
 * <ul>
 * <li>Stock totals. A chemical, fertiliser, fuel or water ticket created, changed or removed under a
 * subscriber moves the stored total of each record it names: a chemical's inventory (and its amount
 * in the ticket's depot), a fertiliser's inventory, a fuel tank's remaining, a water storage's
 * current. Ingoing adds, outgoing takes away, a transfer moves from one to the other, a stocktake
 * applies the difference it stores. A changed ticket applies the change, a removed one is undone.
 * Fuel and water amounts are in the ticket's units and are converted to the tank's or storage's.</li>
 * <li>A new subscriber gets its subscription record: room for 10 users, and no product and no expiry,
 * so the subscription check stays in force.</li>
 * <li>A job that is created or whose status changes gets statusUpdatedDate, the time in seconds.</li>
 * </ul>
 */
final class ServerTriggers {
    /** TicketType ordinals. */
    private static final int OUTGOING = 1, TRANSFER = 3;
    /** Litres in one of each unit, in the order of FuelUnits and of WaterUnits. */
    private static final double[] FUEL_LITRES = {1, 3.78541};
    private static final double[] WATER_LITRES = {1, 1000, 1000000, 1000, 3.78541, 28.3168466, 764.5549};
    private static final String[] TICKETS = {"chemicalTickets", "fertiliserTickets", "fuelTickets", "waterTickets"};

    /** One subscriber's records after the write, and the change to each stored total (path -> amount). */
    private final Object subscriber;
    private final Map<String, Double> moves = new LinkedHashMap<>();

    private ServerTriggers(Object subscriber) {
        this.subscriber = subscriber;
    }

    /** The server's writes (absolute path -> value) for a change of the tree from before to after. */
    static Map<String, Object> writes(Object before, Object after) {
        Map<String, Object> writes = new LinkedHashMap<>();
        Map<?, ?> was = map(child(before, "subscribers"));
        for (Map.Entry<?, ?> entry : map(child(after, "subscribers")).entrySet()) {
            Object old = was.get(entry.getKey()), now = entry.getValue();
            if (old == now) continue;
            String path = "subscribers/" + entry.getKey() + "/";
            if (old == null && child(now, "subscription") == null) writes.put(path + "subscription/maxUsers", 10L);

            ServerTriggers triggers = new ServerTriggers(now);
            for (String tickets : TICKETS) {
                Map<?, ?> a = map(child(old, tickets)), b = map(child(now, tickets));
                Set<Object> ids = new HashSet<>(a.keySet());
                ids.addAll(b.keySet());
                for (Object id : ids) {
                    if (a.get(id) == b.get(id)) continue;
                    triggers.ticket(tickets, map(a.get(id)), -1);
                    triggers.ticket(tickets, map(b.get(id)), 1);
                }
            }
            for (Map.Entry<String, Double> move : triggers.moves.entrySet())
                if (move.getValue() != 0)
                    writes.put(path + move.getKey(), number(FirebaseDatabase.get(now, FirebaseDatabase.segments(move.getKey()))) + move.getValue());

            Map<?, ?> oldJobs = map(child(old, "jobs"));
            for (Map.Entry<?, ?> job : map(child(now, "jobs")).entrySet()) {
                Object previous = oldJobs.get(job.getKey());
                if (previous == null || !Objects.equals(child(previous, "status"), child(job.getValue(), "status")))
                    writes.put(path + "jobs/" + job.getKey() + "/statusUpdatedDate", System.currentTimeMillis() / 1000.0);
            }
        }
        return writes;
    }

    /** Adds what {@code ticket} moves, times {@code sign} (-1 to undo it), to the moves. */
    private void ticket(String tickets, Map<?, ?> ticket, int sign) {
        if (ticket.isEmpty()) return;
        long type = (long) number(ticket.get("type"));
        int in = type == OUTGOING ? -sign : sign, out = type == TRANSFER ? -sign : 0, total = type == TRANSFER ? 0 : in;
        switch (tickets) {
            case "chemicalTickets":
                for (Map.Entry<?, ?> chemical : map(ticket.get("chemicals")).entrySet()) {
                    double amount = number(chemical.getValue());
                    String[] record = {"chemicals", (String) chemical.getKey()};
                    add(record, "inventory", total * amount);
                    if (!string(ticket, "depotId").isEmpty()) add(record, "depots/" + string(ticket, "depotId"), in * amount);
                    if (!string(ticket, "fromDepotId").isEmpty()) add(record, "depots/" + string(ticket, "fromDepotId"), out * amount);
                }
                break;
            case "fertiliserTickets":
                for (Map.Entry<?, ?> fertiliser : map(ticket.get("fertilisers")).entrySet())
                    add(new String[]{"fertilisers", (String) fertiliser.getKey()}, "inventory", total * number(fertiliser.getValue()));
                break;
            case "fuelTickets":
                tank(ticket, FUEL_LITRES, 0, "remaining", in, "farms", string(ticket, "farmId"), "fuelTanks", string(ticket, "fuelTankId"));
                tank(ticket, FUEL_LITRES, 0, "remaining", out, "farms", string(ticket, "fromFarmId"), "fuelTanks", string(ticket, "fromFuelTankId"));
                break;
            default:
                tank(ticket, WATER_LITRES, 2, "current", in, "waterStorage", string(ticket, "storageId"));
                tank(ticket, WATER_LITRES, 2, "current", out, "waterStorage", string(ticket, "fromStorageId"));
        }
    }

    /** Moves the ticket's amount (times share) into a fuel tank or water storage, in its units; units default to the given ordinal. */
    private void tank(Map<?, ?> ticket, double[] litres, int units, String field, int share, String... record) {
        double amount = share * number(ticket.get("amount")) * litres[units(ticket, units)];
        add(record, field, amount / litres[units(FirebaseDatabase.get(subscriber, record), units)]);
    }

    private static int units(Object record, int fallback) {
        Object units = child(record, "units");
        return units instanceof Number ? ((Number) units).intValue() : fallback;
    }

    /** Adds amount to the total at field of the record, if the record's ids are set and it exists. */
    private void add(String[] record, String field, double amount) {
        for (String id : record) if (id.isEmpty()) return;
        if (amount == 0 || !(FirebaseDatabase.get(subscriber, record) instanceof Map)) return;
        moves.merge(String.join("/", record) + "/" + field, amount, Double::sum);
    }

    private static Object child(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    private static Map<?, ?> map(Object node) {
        return node instanceof Map ? (Map<?, ?>) node : Collections.emptyMap();
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static String string(Map<?, ?> ticket, String key) {
        Object value = ticket.get(key);
        return value instanceof String ? (String) value : "";
    }
}
