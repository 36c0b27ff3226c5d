-- Bundled database ihhtherapistV2.sqlite (assets) at schema version 1. SQLiteImplementation copies it
-- on first start and SQLiteOpenHelper then runs onUpgrade(1, DATABASE_VERSION), which adds the
-- later columns and tables. Build: sqlite3 ihhtherapistV2.sqlite < ihhtherapistV2.sql
-- Tables map to model classes: table = class name, column = field name, identifier = row key;
-- a BaseModel field holds the referenced row's identifier, String[] and List fields "__"-joined text.
PRAGMA user_version = 1;

CREATE TABLE Clinic (identifier INTEGER PRIMARY KEY AUTOINCREMENT, clinicId VARCHAR, name VARCHAR, email VARCHAR, edited DATE, thumbnail VARCHAR, thumbnailUrl VARCHAR);

CREATE TABLE Person (identifier INTEGER PRIMARY KEY AUTOINCREMENT, personId VARCHAR, edited DATE, firstName VARCHAR, lastName VARCHAR, username VARCHAR, thumbnail VARCHAR, thumbnailUrl VARCHAR);

CREATE TABLE Therapist (identifier INTEGER PRIMARY KEY AUTOINCREMENT, therapistId VARCHAR, personId VARCHAR, person INTEGER, clinicId VARCHAR, clinic INTEGER, firstName VARCHAR, lastName VARCHAR, thumbnail VARCHAR, thumbnailUrl VARCHAR);

CREATE TABLE Patient (identifier INTEGER PRIMARY KEY AUTOINCREMENT, patientId VARCHAR, edited DATE, thumbnail VARCHAR, thumbnailUrl VARCHAR, firstName VARCHAR, lastName VARCHAR, username VARCHAR, dateOfBirth INTEGER, created DATE, person INTEGER, clinic INTEGER);

CREATE TABLE EpisodeMetrics (identifier INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, episodeId VARCHAR, pain VARCHAR, recovery VARCHAR, compliance VARCHAR, composite VARCHAR, withinGracePeriod INTEGER, preWorkoutPain VARCHAR, satisfaction INTEGER);

CREATE TABLE Episode (identifier INTEGER PRIMARY KEY AUTOINCREMENT, episodeId VARCHAR, created DATE, edited DATE, beginDate INTEGER, description VARCHAR, archived INTEGER, clinic INTEGER, clinicId VARCHAR, metricsId INTEGER, episodeMetrics INTEGER, patient INTEGER, patientId VARCHAR);

CREATE TABLE Exercise (identifier INTEGER PRIMARY KEY AUTOINCREMENT, exerciseId VARCHAR, created DATE, edited DATE, exerciseName VARCHAR, title VARCHAR, purpose VARCHAR, author INTEGER, clinic INTEGER, instructions VARCHAR, cuesAndTips VARCHAR, thumbnail VARCHAR, thumbnailUrl VARCHAR, overviewVideo VARCHAR, exerciseVideo VARCHAR, announcement VARCHAR, complete INTEGER, talsaDex INTEGER, clinicId VARCHAR, authorId VARCHAR, archived INTEGER, shared INTEGER, stills TEXT, quantityType VARCHAR, duration INTEGER, sets INTEGER, repetitions INTEGER, secondsPerRep INTEGER, overviewVideoLocalPath VARCHAR, exerciseVideoLocalPath VARCHAR, announcementLocalPath VARCHAR, markedForDeletion INTEGER, overviewVideoDownloadPath VARCHAR, exerciseVideoDownloadPath VARCHAR);

CREATE TABLE Message (identifier INTEGER PRIMARY KEY AUTOINCREMENT, messageId VARCHAR, episodeOfCareId VARCHAR, created DATE, edited DATE, timestamp INTEGER, text VARCHAR, fromPatient INTEGER, read INTEGER, isReading INTEGER, patientSender INTEGER, therapistSender INTEGER, images TEXT, imageUrls TEXT, video TEXT, videoUrls TEXT, audio TEXT, audioUrls TEXT, uploadUrl VARCHAR, localMediaUrl VARCHAR, mediaGUID VARCHAR);

-- Measure and MeasureSummaryValue as the models read and write them (onUpgrade's CREATE TABLE Measure lacks
-- description, secondaryColor, surveyed and defaultValue, so every insert failed, and names the value's column
-- "Measure", which the cursor does not match to the field "measure"); onUpgrade's CREATEs then fail harmlessly
-- and its ALTERs add the later columns.
CREATE TABLE Measure (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, name VARCHAR, description VARCHAR, prompt VARCHAR, scale INTEGER, reversed INTEGER, presets VARCHAR, oncePerDay INTEGER, summaryFormat VARCHAR, detailFormat VARCHAR, units VARCHAR, flavor VARCHAR, color VARCHAR, secondaryColor VARCHAR, surveyed INTEGER, defaultValue REAL);

CREATE TABLE MeasureSummaryValue (identifier INTEGER PRIMARY KEY AUTOINCREMENT, objectId VARCHAR NOT NULL, measure VARCHAR, value REAL);

-- ResourceMaterial as onUpgrade creates it, plus mediaLocalPath and thumbnailLocalPath, which the model writes (every
-- save of a new resource with either set failed without them); onUpgrade's CREATE then fails harmlessly and its
-- ALTERs add the later columns.
CREATE TABLE ResourceMaterial (identifier INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR NOT NULL, created DATE, edited DATE, name VARCHAR, title VARCHAR, talsaDex INTEGER, shared INTEGER, complete INTEGER, privateFlag INTEGER, url VARCHAR, mediaType VARCHAR, mediaName VARCHAR, mediaUrl VARCHAR, thumbnail VARCHAR, thumbnailUrl VARCHAR, videoText VARCHAR, videoAspectFill INTEGER, clinic INTEGER, therapist INTEGER, clinicId VARCHAR, therapistId VARCHAR, archived INTEGER, patient INTEGER, patientId VARCHAR, mediaLocalPath VARCHAR, thumbnailLocalPath VARCHAR);
