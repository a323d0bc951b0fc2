// Stand-in for the app's server: the OData entity sets of the race data, leaderboard and auth services, kept in memory.
package stubs.backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import org.core4j.Func;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.odata4j.core.Guid;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.exceptions.BadRequestException;
import org.odata4j.exceptions.MethodNotAllowedException;
import org.odata4j.exceptions.NotFoundException;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.PropertyPathHelper;
import org.odata4j.producer.Responses;
import org.odata4j.producer.inmemory.InMemoryProducer;
import org.odata4j.producer.inmemory.PropertyModel;

/**
 * odata4j's InMemoryProducer does the reading ($filter, $orderby, $skip, $top, $expand, $count);
 * this subclass adds the writes. Each entity set is a table of rows (property name to value), with
 * the property names and Edm types the app's client uses. The leaderboard view is computed from
 * the stored races and laps on every read.
 */
public class BackendProducer extends InMemoryProducer {

    public static final String LEADERBOARD = "RMV_LeaderBoard_V1";

    private static final Map<String, Class<?>> EDM_TYPES = Map.of("Guid", Guid.class, "String", String.class, "Int32", Integer.class,
            "Int64", Long.class, "Double", Double.class, "DateTime", LocalDateTime.class);

    /** One stored entity. Each set has its own row class, as InMemoryProducer tells sets apart by class. */
    public static class Row extends LinkedHashMap<String, Object> {
    }

    public static class RM_RaceTrackConfiguration extends Row {}
    public static class RM_RaceTrack extends Row {}
    public static class RM_Race extends Row {}
    public static class RM_RaceLap extends Row {}
    public static class RM_RaceVideos extends Row {}
    public static class RM_RaceDataUpload extends Row {}
    public static class RM_Vehicle extends Row {}
    public static class RM_DriverProfile extends Row {}
    public static class RMV_LeaderBoard_V1 extends Row {}
    public static class RM_UserDetails extends Row {}
    public static class RM_UserLogin extends Row {}

    /** An entity set: its keys, its properties with their Java types, its rows and its one optional navigation. */
    public static class Table implements PropertyModel {
        final String name;
        final String[] keys;
        final Map<String, Class<?>> types = new LinkedHashMap<>();
        final Supplier<Row> factory;
        final List<Row> rows = new CopyOnWriteArrayList<>();
        String navName;
        Class<?> navType;
        Function<Row, Iterable<Row>> nav;
        Supplier<List<Row>> view;

        /** spec: groups of an Edm type and its properties, like "Guid RaceID UserID; String Name". */
        Table(String name, Supplier<Row> factory, String spec, String... keys) {
            this.name = name;
            this.factory = factory;
            this.keys = keys;
            for (String group : spec.split(";")) {
                final String[] words = group.trim().split("\\s+");
                for (int i = 1; i < words.length; i++)
                    types.put(words[i], EDM_TYPES.get(words[0]));
            }
        }

        List<Row> rows() {
            return view != null ? view.get() : rows;
        }

        Row find(String property, Object value) {
            for (Row row : rows())
                if (value != null && value.equals(row.get(property)))
                    return row;
            return null;
        }

        Row find(OEntityKey key) {
            for (Row row : rows()) {
                boolean match = true;
                if (keys.length == 1)
                    match = row.get(keys[0]) != null && row.get(keys[0]).equals(coerce(key.asSingleValue(), types.get(keys[0])));
                else
                    for (OProperty<?> p : key.asComplexProperties())
                        match &= row.get(p.getName()) != null && row.get(p.getName()).equals(coerce(p.getValue(), types.get(p.getName())));
                if (match)
                    return row;
            }
            return null;
        }

        /** A copy of the row (or a new row) with the entity's known properties written over it. */
        Row merge(Row old, Iterable<OProperty<?>> properties) {
            final Row row = factory.get();
            if (old != null)
                row.putAll(old);
            for (OProperty<?> p : properties)
                if (types.containsKey(p.getName()))
                    row.put(p.getName(), coerce(p.getValue(), types.get(p.getName())));
            return row;
        }

        @Override
        public Object getPropertyValue(Object target, String propertyName) {
            return ((Row) target).get(propertyName);
        }

        @Override
        public void setPropertyValue(Object target, String propertyName, Object value) {
            ((Row) target).put(propertyName, value);
        }

        @Override
        public Iterable<String> getPropertyNames() {
            return types.keySet();
        }

        @Override
        public Iterable<String> getDeclaredPropertyNames() {
            return types.keySet();
        }

        @Override
        public Class<?> getPropertyType(String propertyName) {
            return types.get(propertyName);
        }

        @Override
        public Iterable<?> getCollectionValue(Object target, String collectionName) {
            return nav.apply((Row) target);
        }

        @Override
        public void setCollectionValue(Object target, String collectionName, java.util.Collection<?> value) {
        }

        @Override
        public Iterable<String> getCollectionNames() {
            return navName == null ? new ArrayList<String>() : List.of(navName);
        }

        @Override
        public Iterable<String> getDeclaredCollectionNames() {
            return getCollectionNames();
        }

        @Override
        public Class<?> getCollectionElementType(String collectionName) {
            return navType;
        }
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();

    public BackendProducer() {
        super("TrackAttack", "TrackAttackEntities", Integer.MAX_VALUE - 1, null, null);

        // race data service
        add(new Table("RM_RaceTrackConfiguration", RM_RaceTrackConfiguration::new,
                "Int32 ConfigurationID IsLapBased; String Configuration Description", "ConfigurationID"));
        add(new Table("RM_RaceTrack", RM_RaceTrack::new,
                "Guid RaceTrackID; Int32 TypeID Status ConfigurationID; String Name Desc Device CreatedBy UpdatedBy Address State Country OwnerOrganizationID GPSFileUrl;"
                        + " Double StartLatitude StartLongitude FinishLatitude FinishLongitude Distance MinAltitude MaxAltitude Heading; DateTime CreatedOn LastUpdatedOn",
                "RaceTrackID"));
        final Table races = add(new Table("RM_Race", RM_Race::new,
                "Guid RaceID UserID VehicleID RaceTrackID; String Name Description Device VideoUrl GPSDataUrl MotionDataUrl; DateTime StartedOn CompletedOn VideoStartedOn;"
                        + " Int32 Duration MaxGPSReadingCount StartGPSIndex LatDir LongDir FastestLapMS VideoTypeID VideoOrientationID;"
                        + " Double StartGPSLatitude StartGPSLongtitude CoveredDistance Fastest Slowest Average",
                "RaceID"));
        final Table laps = add(new Table("RM_RaceLap", RM_RaceLap::new,
                "Guid LapID RaceID UserID VehicleID; Int32 StIndex FIndex Order Duration; DateTime Start Finish; Double Fastest Slowest Average CoveredDistance; String VideoUrl GPSDataUrl",
                "LapID"));
        add(new Table("RM_RaceVideos", RM_RaceVideos::new,
                "Guid RaceID UserID; Int32 Seq; String VideoUrl; DateTime VideoStarted CreatedOn", "RaceID", "Seq"));
        add(new Table("RM_RaceDataUpload", RM_RaceDataUpload::new,
                "Guid RaceID UserID; Int32 RaceDataUploadStatusID TimeToUploadMS; Int64 VideoSize GPSDataSize MotionDataSize;"
                        + " DateTime RequestLoggedOn CompleteOn VideoProcessStartedOn; String PercentageComplete SASSig VideoProcessWorkerID",
                "RaceID"));
        add(new Table("RM_Vehicle", RM_Vehicle::new,
                "Guid VehicleID UserID; String Name Description PicUrl Make Model Year Drivetrain Class; DateTime CreatedOn UpdatedOn", "VehicleID"));
        add(new Table("RM_DriverProfile", RM_DriverProfile::new,
                "Guid UserID; String ExperienceLevel PicUrl Notes; Int32 DifferentTracksDriven TrackDays DaysAbove100MPH; Double TrackMiles MaxSpeed MinSpeed;"
                        + " DateTime CreatedOn UpdatedOn",
                "UserID"));
        // leaderboard service
        final Table leaderboard = add(new Table(LEADERBOARD, RMV_LeaderBoard_V1::new,
                "Guid LapID RaceID RACETRACKID; Int32 Duration; String DriverTag CarMake CarModel CarYear DriverClass; DateTime SessionDate", "LapID"));
        // auth service
        add(new Table("RM_UserDetails", RM_UserDetails::new,
                "Guid UserID; String Email FirstName LastName Address1 Address2 City Country State HomePhone CellPhone OfficePhone; DateTime DOB CreatedOn", "UserID"));
        add(new Table("RM_UserLogin", RM_UserLogin::new, "String UserName Password; Guid UserID", "UserName"));

        races.navName = "RM_RaceLap";
        races.navType = RM_RaceLap.class;
        races.nav = race -> {
            final List<Row> result = new ArrayList<>();
            for (Row lap : laps.rows)
                if (race.get("RaceID").equals(lap.get("RaceID")))
                    result.add(lap);
            return result;
        };
        leaderboard.view = this::leaderboard;

        for (final Table t : tables.values()) {
            @SuppressWarnings("unchecked")
            final Class<Row> rowClass = (Class<Row>) t.factory.get().getClass();
            final Func<Iterable<Row>> get = () -> new ArrayList<>(t.rows());
            register(rowClass, t, t.name, t.name, get, t.keys);
        }
    }

    private Table add(Table table) {
        tables.put(table.name, table);
        return table;
    }

    public Table table(String entitySetName) {
        final Table t = tables.get(entitySetName);
        if (t == null)
            throw new NotFoundException("No entity set " + entitySetName);
        return t;
    }

    /** Adds a row of plain values (seed data); converted to the set's types; a value that doesn't convert stays empty, a row without its key is left out. */
    public synchronized void insert(String entitySetName, Map<String, ?> values) {
        final Table t = table(entitySetName);
        final Row row = t.factory.get();
        for (Map.Entry<String, ?> e : values.entrySet())
            if (t.types.containsKey(e.getKey()))
                try {
                    row.put(e.getKey(), coerce(e.getValue(), t.types.get(e.getKey())));
                } catch (RuntimeException ex) {
                    row.put(e.getKey(), null);
                }
        for (String key : t.keys)
            if (row.get(key) == null)
                return;
        t.rows.add(row);
    }

    /** Replaces a stored row by a changed copy. */
    public synchronized void replace(String entitySetName, Row old, Row row) {
        final List<Row> rows = table(entitySetName).rows;
        rows.set(rows.indexOf(old), row);
    }

    /** Passwords are written and checked, never read back. */
    @Override
    protected void addPropertiesFromObject(Object obj, PropertyModel model, EdmStructuralType type, List<OProperty<?>> properties, PropertyPathHelper pathHelper) {
        super.addPropertiesFromObject(obj, model, type, properties, pathHelper);
        if (obj instanceof RM_UserLogin)
            properties.removeIf(p -> p.getName().equals("Password"));
    }

    private Table writable(String entitySetName) {
        final Table t = table(entitySetName);
        if (t.view != null)
            throw new MethodNotAllowedException(entitySetName + " is read-only");
        return t;
    }

    @Override
    public synchronized EntityResponse createEntity(String entitySetName, OEntity entity) {
        final Table t = writable(entitySetName);
        final Row row = t.merge(null, entity.getProperties());
        // the server assigns what the client leaves out: a new ID, the creation time
        for (String key : t.keys)
            if (t.types.get(key) == Guid.class && (row.get(key) == null || Guid.fromString("00000000-0000-0000-0000-000000000000").equals(row.get(key))))
                row.put(key, Guid.randomGuid());
        if (t.types.containsKey("CreatedOn") && row.get("CreatedOn") == null)
            row.put("CreatedOn", LocalDateTime.now());
        final OEntityKey key = OEntityKey.create(keyValues(t, row));
        if (t.find(key) != null)
            throw new BadRequestException(entitySetName + key.toKeyString() + " exists already");
        t.rows.add(row);
        return Responses.entity(toOEntity(getMetadata().getEdmEntitySet(entitySetName), row, new PropertyPathHelper()));
    }

    private static Map<String, Object> keyValues(Table t, Row row) {
        final Map<String, Object> values = new LinkedHashMap<>();
        for (String key : t.keys) {
            if (row.get(key) == null)
                throw new BadRequestException("Key property " + key + " is missing");
            values.put(key, row.get(key));
        }
        return values;
    }

    @Override
    public synchronized void updateEntity(String entitySetName, OEntity entity) {
        mergeEntity(entitySetName, entity);
    }

    @Override
    public synchronized void mergeEntity(String entitySetName, OEntity entity) {
        final Table t = writable(entitySetName);
        final Row old = t.find(entity.getEntityKey());
        if (old == null)
            throw new NotFoundException(entitySetName + entity.getEntityKey().toKeyString());
        final Row row = t.merge(old, entity.getProperties());
        row.putAll(keyValues(t, old)); // the key stays the one of the URL
        t.rows.set(t.rows.indexOf(old), row);
    }

    @Override
    public synchronized void deleteEntity(String entitySetName, OEntityKey entityKey) {
        final Table t = writable(entitySetName);
        final Row old = t.find(entityKey);
        if (old == null)
            throw new NotFoundException(entitySetName + entityKey.toKeyString());
        t.rows.remove(old);
    }

    /**
     * The leaderboard view: each driver's best lap on each track, shortest first, with the driver
     * tag (the login's user name) and the car of the race's vehicle.
     */
    private List<Row> leaderboard() {
        final Map<Object, Row> races = new HashMap<>();
        for (Row race : table("RM_Race").rows)
            races.put(race.get("RaceID"), race);

        final Map<String, Row> best = new LinkedHashMap<>();
        for (Row lap : table("RM_RaceLap").rows) {
            final Row race = races.get(lap.get("RaceID"));
            final Integer duration = (Integer) lap.get("Duration");
            if (race == null || race.get("RaceTrackID") == null || duration == null || duration <= 0)
                continue;
            final String driverTrack = race.get("RaceTrackID") + "/" + race.get("UserID");
            final Row held = best.get(driverTrack);
            if (held != null && (Integer) held.get("Duration") <= duration)
                continue;

            final Row login = table("RM_UserLogin").find("UserID", race.get("UserID"));
            Row vehicle = table("RM_Vehicle").find("VehicleID", race.get("VehicleID"));
            if (vehicle == null)
                vehicle = new Row();
            final Row row = new RMV_LeaderBoard_V1();
            row.put("LapID", lap.get("LapID"));
            row.put("RaceID", race.get("RaceID"));
            row.put("RACETRACKID", race.get("RaceTrackID"));
            row.put("Duration", duration);
            row.put("DriverTag", login == null ? null : login.get("UserName"));
            row.put("CarMake", vehicle.get("Make"));
            row.put("CarModel", vehicle.get("Model"));
            row.put("CarYear", vehicle.get("Year"));
            row.put("DriverClass", vehicle.get("Class"));
            row.put("SessionDate", race.get("StartedOn"));
            best.put(driverTrack, row);
        }
        final List<Row> result = new ArrayList<>(best.values());
        result.sort((a, b) -> Integer.compare((Integer) a.get("Duration"), (Integer) b.get("Duration")));
        return result;
    }

    /** Converts a value (as sent, or as text from the seed) to the property's Java type. GUIDs are kept in lower case. */
    static Object coerce(Object value, Class<?> type) {
        if (value == null || type == null)
            return value;
        if (type == Guid.class)
            return Guid.fromString(value.toString().toLowerCase(Locale.ROOT));
        if (type.isInstance(value))
            return value;
        if (type == String.class)
            return value.toString();
        final String text = value.toString().trim();
        if (type == LocalDateTime.class) {
            if (value instanceof Date)
                return LocalDateTime.fromDateFields((Date) value);
            if (value instanceof DateTime)
                return ((DateTime) value).toLocalDateTime();
            return LocalDateTime.parse(text.endsWith("Z") ? text.substring(0, text.length() - 1) : text);
        }
        if (value instanceof Boolean)
            value = (Boolean) value ? 1 : 0;
        if (type == Integer.class)
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        if (type == Long.class)
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        if (type == Double.class)
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
        return value;
    }
}
