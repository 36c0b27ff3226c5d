/*
 * Writes model objects into SQLite tables through the sqLiteDatabase field inherited from
 * SQLiteImplementation. Each update method copies the object's fields into a ContentValues keyed
 * by column name and calls update with a WHERE clause on that table's key column, returning true
 * when at least one row changed. saveEpisodeMetrics instead inserts a new EpisodeMetrics row and
 * writes the returned row id back into the object, so a later updateEpisodeMetrics call on that
 * same object can match the row by id. None of these methods opens or closes the database, so the
 * inherited handle must be open before any call.
 */
package com.talsadex.therapist.repository.common;

import android.content.ContentValues;
import android.content.Context;

import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.EpisodeMetrics;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.Person;

public class SQLiteImplementation2 extends SQLiteImplementation{

    /**
     * Passes the context, file name and schema version straight to the superclass; this class adds
     * no state of its own.
     */
    public SQLiteImplementation2(Context context, String databaseName, int schemaVersion) {
        super(context, databaseName, schemaVersion);
    }

    public boolean updateEpisode(Episode episode) {
        ContentValues values = new ContentValues();
        values.put("episodeId", episode.getEpisodeId());
        values.put("edited", episode.getEdited());
        values.put("episodeDescription", episode.getDescription());
        values.put("created", episode.getCreated());
        values.put("archived", episode.isArchived());
        values.put("beginDate", episode.getBeginDate());
        // getClinic(), getEpisodeMetrics() and getPatient() must all be non-null here, otherwise
        // the getId() call throws a NullPointerException before anything is written.
        values.put("clinicId", episode.getClinic().getId());
        values.put("metricsId", episode.getEpisodeMetrics().getId());
        values.put("patientId", episode.getPatient().getId());
        // The key column is also written in values, so the row keeps its key; when no row has this
        // episodeId, update returns 0 and nothing is inserted.
        int rowsAffected = sqLiteDatabase.update("Episode", values, "episodeId = ?", new String[] {episode.getEpisodeId()});

        // For example, one matched row gives 1 and true, while an unknown id gives 0 and false.
        return rowsAffected != 0;
    }

    public boolean updateClinic(Clinic clinic) {
        ContentValues values = new ContentValues();
        values.put("clinicId", clinic.getId());
        values.put("clinicEdited", clinic.getEdited());
        values.put("email", clinic.getEmail());
        values.put("name", clinic.getName());
        values.put("thumbnail", clinic.getThumbnail());
        values.put("thumbnailUrl", clinic.getThumbnailUrl());
        int rowsAffected = sqLiteDatabase.update("Clinic", values, "clinicId = ?", new String[] {clinic.getId()});

        return rowsAffected != 0;
    }

    public boolean updateMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("messageId", message.getMessageId());
        values.put("created", message.getCreated());
        values.put("edited", message.getEdited());
        values.put("text", message.getText());
        values.put("timestamp", message.getTimestamp());
        values.put("episodeOfCareId", message.getEpisodeOfCareId());
        // String.valueOf stores the string form of each media value, so reading these columns back
        // means parsing that text form.
        values.put("images", String.valueOf(message.getImages()));
        values.put("video", String.valueOf(message.getVideo()));
        values.put("audio", String.valueOf(message.getAudio()));
        // Boolean values go through ContentValues as Boolean objects, and SQLite, having no
        // boolean type, keeps them as the integers 1 and 0.
        values.put("read", message.isRead());
        values.put("uploadUrl", message.getUploadUrl());
        values.put("localMediaUrl", message.getLocalMediaUrl());
        values.put("mediaGUID", message.getMediaGUID());
        values.put("fromPatient", message.isFromPatient());
        values.put("imageUrls", String.valueOf(message.getImageUrls()));
        values.put("audioUrls", String.valueOf(message.getAudioUrls()));
        values.put("videoUrls", String.valueOf(message.getVideoUrls()));
        int rowsAffected = sqLiteDatabase.update("Message", values, "messageId = ?", new String[] {message.getMessageId()});

        return rowsAffected != 0;
    }

    public boolean updateEpisodeMetrics(EpisodeMetrics episodeMetrics) {
        ContentValues values = new ContentValues();
        values.put("id", episodeMetrics.getId());
        values.put("compliance", episodeMetrics.getCompliance());
        values.put("composite", episodeMetrics.getComposite());
        values.put("pain", episodeMetrics.getPain());
        values.put("preWorkoutPain", episodeMetrics.getPreWorkoutPain());
        values.put("recovery", episodeMetrics.getRecovery());
        values.put("satisfaction", episodeMetrics.getSatisfaction());
        values.put("withinGracePeriod", episodeMetrics.isWithinGracePeriod());
        values.put("episodeId", episodeMetrics.getEpisodeId());
        // The selection arguments must be strings, so the id is converted first; an id of 7 is
        // matched as "7".
        int rowsAffected = sqLiteDatabase.update("EpisodeMetrics", values, "id = ?", new String[] {String.valueOf(episodeMetrics.getId())});

        return rowsAffected != 0;
    }

    public boolean updatePatient(Patient patient) {
        ContentValues values = new ContentValues();
        values.put("patientId", patient.getId());
        values.put("created", patient.getCreated());
        values.put("edited", patient.getEdited());
        values.put("firstName", patient.getFirstName());
        values.put("lastName", patient.getLastName());
        values.put("username", patient.getUserName());
        values.put("thumbnail", patient.getThumbnail());
        values.put("thumbnailUrl", patient.getThumbnailUrl());
        values.put("dateOfBirth", patient.getDateOfBirth());
        // String.valueOf lets this line build the selection argument whether getId() returns a
        // number or a String.
        int rowsAffected = sqLiteDatabase.update("Patient", values, "patientId = ?", new String[] {String.valueOf(patient.getId())});

        return rowsAffected != 0;
    }

    public boolean updatePerson(Person person) {
        ContentValues values = new ContentValues();
        values.put("personId", person.getPersonId());
        values.put("edited", person.getEdited());
        values.put("firstName", person.getFirstName());
        values.put("lastName", person.getLastName());
        values.put("username", person.getUsername());
        values.put("thumbnail", person.getThumbnail());
        values.put("thumbnailUrl", person.getThumbnailUrl());
        int rowsAffected = sqLiteDatabase.update("Person", values, "personId = ?", new String[] {String.valueOf(person.getPersonId())});

        return rowsAffected != 0;
    }

    public boolean saveEpisodeMetrics(EpisodeMetrics metrics) {
        ContentValues values = new ContentValues();
        // No id is put here; the row id comes from the insert call below.
        values.put("compliance", metrics.getCompliance());
        values.put("composite", metrics.getComposite());
        values.put("pain", metrics.getPain());
        values.put("preWorkoutPain", metrics.getPreWorkoutPain());
        values.put("recovery", metrics.getRecovery());
        values.put("satisfaction", metrics.getSatisfaction());
        values.put("withinGracePeriod", metrics.isWithinGracePeriod());
        values.put("episodeId", metrics.getEpisodeId());
        // insert returns the new row id, or -1 when the insert fails.
        long insertedRowId = sqLiteDatabase.insert("EpisodeMetrics", null, values);
        if (insertedRowId != -1) {
            //update episode metrics id
            int episodeMetricsId = (int) insertedRowId;
            metrics.setId(episodeMetricsId);
        }
        // On failure the method returns false and leaves the object's id unchanged.
        return insertedRowId != -1;
    }
}
