/*
 * Stand-in back end: training tickets, QR sign-in / sign-out and the sign records (see StubServer).
 */
package cn.evvomex.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrainingApi {

    private final StubServer server;
    /** A user's ticket of a training: m_szBaseId, m_szTrainingId, m_szTitle, userid, m_szUserName. */
    private final List<Map<String, String>> tickets = new ArrayList<>();
    /** One sign record per ticket and day; times in epoch seconds ("0" when not signed). */
    private final List<Map<String, String>> signs = new ArrayList<>();

    TrainingApi(StubServer server) {
        this.server = server;
        for (Map<String, String> row : StubServer.seed("training.json")) {
            if ("ticket".equals(row.get("kind"))) {
                tickets.add(row);
            } else {
                row.put("m_ulChecktinTime", seconds(row.get("checkin")));
                row.put("m_ulExitTime", row.containsKey("exit") ? seconds(row.get("exit")) : "0");
                row.putIfAbsent("m_szExitAddress", "");
                signs.add(row);
            }
        }
        server.route("JoinSign", this::joinSign);
        server.route("FetchJoinSignRecord", this::fetchJoinSignRecord);
        server.route("FetchPostSignRecord", this::fetchPostSignRecord);
    }

    /** A seed time "yyyy-MM-dd HH:mm" (local) as epoch seconds. */
    private static String seconds(String time) {
        try {
            return String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime() / 1000);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ticket with that base id if it belongs to the session's user. */
    private Map<String, String> ticket(StubServer.Request request) {
        Map<String, String> user = server.users.bySession(request.get("sessionid"));
        for (Map<String, String> ticket : tickets) {
            if (user != null && ticket.get("m_szBaseId").equals(request.get("baseid"))
                    && ticket.get("userid").equals(user.get("userid"))) {
                return ticket;
            }
        }
        return null;
    }

    private static LocalDate day(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The sign record of a ticket on the day of the given time, or null. */
    private Map<String, String> sign(String baseId, long seconds) {
        for (Map<String, String> sign : signs) {
            if (sign.get("m_szBaseId").equals(baseId)
                    && day(Long.parseLong(sign.get("m_ulChecktinTime"))).equals(day(seconds))) {
                return sign;
            }
        }
        return null;
    }

    /** Flag "1" signs in, "2" signs out, now, at the given place and device. */
    private Object joinSign(StubServer.Request request) {
        Map<String, String> reply = new HashMap<>();
        Map<String, String> ticket = ticket(request);
        long now = System.currentTimeMillis() / 1000;
        if (ticket == null || !ticket.get("m_szTrainingId").equals(request.get("trainingid"))) {
            reply.put("ret", "error");
            return reply;
        }
        Map<String, String> sign = sign(ticket.get("m_szBaseId"), now);
        String flag = request.get("flag");
        if ("1".equals(flag)) {
            if (sign != null) {
                reply.put("ret", "existed");
            } else {
                sign = new HashMap<>();
                sign.put("m_szBaseId", ticket.get("m_szBaseId"));
                sign.put("m_ulChecktinTime", String.valueOf(now));
                sign.put("m_szCheckinAddress", request.get("area"));
                sign.put("m_ulExitTime", "0");
                sign.put("m_szExitAddress", "");
                sign.put("mac", request.get("mac"));
                signs.add(sign);
                reply.put("ret", "ok");
            }
        } else if ("2".equals(flag)) {
            if (sign == null) {
                reply.put("ret", "unsign");
            } else if (!sign.get("mac").equals(request.get("mac"))) {
                reply.put("ret", "unmatch");
            } else if (!"0".equals(sign.get("m_ulExitTime"))) {
                reply.put("ret", "existed");
            } else {
                sign.put("m_ulExitTime", String.valueOf(now));
                sign.put("m_szExitAddress", request.get("area"));
                reply.put("ret", "ok");
            }
        } else {
            reply.put("ret", "error");
        }
        return reply;
    }

    private static Map<String, String> record(Map<String, String> sign, String cmd) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("m_szCmd", cmd);
        for (String key : new String[]{"m_szBaseId", "m_ulChecktinTime", "m_szCheckinAddress", "m_ulExitTime", "m_szExitAddress"}) {
            row.put(key, sign.get(key));
        }
        return row;
    }

    /** My record of one ticket on the day of "date" (seconds). */
    private Object fetchJoinSignRecord(StubServer.Request request) {
        List<Object> list = new ArrayList<>();
        Map<String, String> ticket = ticket(request);
        Map<String, String> sign = ticket == null ? null : sign(ticket.get("m_szBaseId"), request.getLong("date"));
        if (sign != null) {
            list.add(record(sign, "FETCH_AH_PX_TRAINING_SIGN_RECORD"));
        }
        return list;
    }

    /**
     * The sign log of a training between startdate and enddate: flag "1" entries, "2" exits, "" either. The
     * count item comes first and takes a row of the paging like the records; no record, empty list.
     */
    private Object fetchPostSignRecord(StubServer.Request request) {
        List<Map<String, String>> all = new ArrayList<>();
        if (server.users.bySession(request.get("sessionid")) == null) {
            return all;
        }
        long start = request.getLong("startdate");
        long end = request.getLong("enddate");
        String flag = request.get("flag");
        int signIn = 0;
        int signOut = 0;
        int total = 0;
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> ticket : tickets) {
            if (!ticket.get("m_szTrainingId").equals(request.get("trainid"))) {
                continue;
            }
            total++;
            for (Map<String, String> sign : signs) {
                if (!sign.get("m_szBaseId").equals(ticket.get("m_szBaseId"))) {
                    continue;
                }
                long in = Long.parseLong(sign.get("m_ulChecktinTime"));
                long out = Long.parseLong(sign.get("m_ulExitTime"));
                boolean bIn = in >= start && in <= end;
                boolean bOut = out > 0 && out >= start && out <= end;
                signIn += bIn ? 1 : 0;
                signOut += bOut ? 1 : 0;
                if ("1".equals(flag) ? bIn : "2".equals(flag) ? bOut : bIn || bOut) {
                    Map<String, String> row = record(sign, "FETCH_AH_PX_TRAINING_ASSIGN_LOG");
                    row.put("m_szUserName", ticket.get("m_szUserName"));
                    rows.add(row);
                }
            }
        }
        if (rows.isEmpty()) {
            return all;
        }
        rows.sort(Comparator.comparing((Map<String, String> row) -> Long.parseLong(row.get("m_ulChecktinTime"))));
        Map<String, String> count = new LinkedHashMap<>();
        count.put("m_szCmd", "FETCH_AH_PX_TRAINING_ASSIGN_LOG_COUNT");
        count.put("m_szSignCount", String.valueOf(signIn));
        count.put("m_szUnSignCount", String.valueOf(signOut));
        count.put("m_szTocalCount", String.valueOf(total));
        all.add(count);
        all.addAll(rows);
        return request.rows(all);
    }
}
