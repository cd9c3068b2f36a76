package com.selteren.porting;

/**
 * Configuration object that stores the credentials and what data should be uploaded.
 */
public class UploadConfig {
    /**
     * Upload credentials. Every flag below starts true, so all data is uploaded unless a flag is
     * switched off.
     */
    public String name;
    public String password;
    public long timetableID;

    public boolean uploadSubjects = true;
    public boolean uploadExams = true;
    public boolean uploadExercises = true;
    public boolean uploadNotes = true;
    public boolean uploadTimeintervals = true;
    public boolean uploadFreedays = true;
    public boolean uploadCancellations = true;
}
