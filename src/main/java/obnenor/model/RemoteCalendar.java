/*
 * Mirrors a remote iCalendar file, reached over http, ftp or sftp, in a LocalCalendar whose file
 * acts as a cache; every read and edit goes to that local copy. The constructor and save() each
 * start a background thread. The constructor's thread downloads the remote calendar and merges it
 * into the local one. The save() thread downloads the remote again, merges the local components
 * into it and uploads the result. refresh() does the download and merge on the caller's thread.
 * Deleted events are collected in a list shared with those threads, so the merge can remove them
 * from the other side.
 */
package obnenor.model;

import bizcal.util.BizcalException;

import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.sftp.FileAttributes;
import com.sshtools.j2ssh.sftp.SftpFile;
import com.sshtools.j2ssh.sftp.SftpFileInputStream;
import com.sshtools.j2ssh.sftp.SftpFileOutputStream;
import com.sshtools.j2ssh.sftp.SftpSubsystemClient;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import obnenor.util.ICalUtil;
import obnenor.util.XURL;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.LastModified;
import net.fortuna.ical4j.model.property.Uid;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RemoteCalendar implements CalendarFile {

    private XURL url;

    private LocalCalendar localCal;

    /**
     * Shared between the caller's thread and the save threads, hence synchronized. Entries stay
     * until a save thread has merged them, and refresh() reads them without removing any.
     */
    private List deleted = Collections.synchronizedList(new ArrayList());  // of VEvent;

    private StatusListener statusListener;


    /**
     * The local file caches the remote calendar. If it is null, a temporary file is used.
     *
     * @param url
     * @param file
     * @param statusListener
     * @throws Exception
     */
    public RemoteCalendar( XURL url, File file, StatusListener statusListener ) throws Exception {
        this.url = url;
        this.statusListener = statusListener;
        BasicConfigurator.configure();
        // Configures the root log4j logger with a console appender and raises its level to FATAL,
        // so only fatal messages appear, for the whole process and not just this class.
        Logger.getRootLogger().setLevel(Level.FATAL);

        if (file == null)
            file = File.createTempFile("obnenor-calendar-cache", ".ics");
        localCal = new LocalCalendar(file);

        Runnable synchronizer = new Runnable() {
            public void run() {
                try {
                    statusListener.status("Loading remote calendar...");
                    Calendar ical = readRemoteCalendar();
                    // Here the remote calendar is the source and the local copy the target, so
                    // remote components that are new or newer replace the local ones. Deletions
                    // are not applied on this first load.
                    sync(ical, localCal.getICal(), null);
                    // The constructor returns before this runs, so callers may first read the
                    // cached data and see the merged data only after the listener's refresh.
                    statusListener.refresh();
                    statusListener.status("");
                } catch (Exception e) {
                    // The exception is thrown on the worker thread, so it ends that thread and
                    // never reaches the constructor's caller.
                    throw BizcalException.create(e);
                }
            }
        };

        Thread thread = new Thread(synchronizer);
        thread.start();

    }

    public void refresh() throws Exception {

        statusListener.status("Loading remote calendar...");
        Calendar ical = readRemoteCalendar();
        // Pending deletions are applied to the merged copy and kept, so the next save() still
        // sends them to the remote.
        sync(ical, localCal.getICal(), new ArrayList(deleted));
        // Unlike the constructor's thread, this path writes the merged copy to the cache file and
        // then calls the local calendar's refresh() before clearing the status.
        localCal.save();
        localCal.refresh();
        statusListener.status("");
    }

    public List getCalendars() throws Exception {
        return localCal.getCalendars();
    }

    public List getEvents( Object calId ) throws Exception {
        return localCal.getEvents(calId);
    }

    public void save() throws Exception {

        // The cache file is written on the caller's thread before the upload thread starts.
        localCal.save();
        // The deletions made so far; one made while the upload runs waits for the next save().
        final List sent = new ArrayList(deleted);

        Runnable synchronizer = new Runnable() {
            public void run() {
                try {
                    statusListener.status(tr("Saving remote calendar..."));
                    Calendar ical = readRemoteCalendar();
                    // The direction is reversed from loading: local components that are new or
                    // newer go into the freshly downloaded remote calendar, and the snapshot's
                    // deletions are removed from it.
                    sync(localCal.getICal(), ical, sent);
                    // The snapshot is cleared from the shared list once merged, before the upload
                    // begins.
                    deleted.removeAll(sent);
                    PrintStream stream = new PrintStream(getRemoteOutputStream());
                    // The whole merged calendar is written as text, replacing the remote file's
                    // content.
                    stream.print(ical.toString());
                    stream.close();
                    statusListener.status("");
                } catch (Exception e) {
                    // As in the constructor, a failure ends only this thread; the caller of save()
                    // has already returned.
                    throw BizcalException.create(e);
                }
            }
        };

        Thread thread = new Thread(synchronizer);
        thread.start();

    }

    public Calendar getICal() {
        return localCal.getICal();
    }

    public String getSummary() {
        return localCal.getSummary();
    }

    public void add( Object calId, VEvent vevent ) throws Exception {
        localCal.add(calId, vevent);
    }

    public void delete( Object calId, VEvent vevent ) throws Exception {
        localCal.delete(calId, vevent);
        // Recorded so the next save also removes the event from the remote file. The merge only
        // adds and replaces, so without this the remote copy would stay.
        deleted.add(vevent);
    }

    public Attendee getAttendee( Object calId ) throws Exception {
        return localCal.getAttendee(calId);
    }

    public Preferences getPreferences() throws Exception {
        return localCal.getPreferences();
    }

    /**
     * Merge the components of the local calendar into the remote one and remove the deleted ones.
     */
    private void sync( Calendar local, Calendar remote, List deleted ) {

        // Remote components are looked up by UID value. The index is taken once before the loop,
        // so components added below are not in it.
        Map remoteIndex = ICalUtil.createIndex(remote);

        Iterator i = local.getComponents().iterator();
        while (i.hasNext()) {
            Component localComp = (Component) i.next();
            Uid uid = (Uid) localComp.getProperty(Uid.UID);
            if (uid == null) {
                // A component without a UID, such as a time zone, is added unless an equal one is
                // there.
                if (!remote.getComponents().contains(localComp))
                    remote.getComponents().add(localComp);
                continue;
            }
            Component remoteComp = (Component) remoteIndex.get(uid.getValue());
            if (remoteComp == null) {
                // Component is not in the remote calendar. Add.
                remote.getComponents().add(localComp);
            } else {
                // Remove and replace with new version if the last modification is newer. 
                LastModified localModified = (LastModified) localComp.getProperty("LAST-MODIFIED");
                LastModified remoteModified = (LastModified) remoteComp.getProperty("LAST-MODIFIED");
                // A local component without LAST-MODIFIED never replaces its remote counterpart.
                if (localModified == null)
                    continue;
                // A remote component without the property always loses; otherwise the local one
                // must be strictly later. Example: local 10:00 against remote 09:00 replaces it,
                // while equal times keep the remote one.
                if (remoteModified == null || localModified.getDateTime().after(remoteModified.getDateTime())) {
                    remote.getComponents().remove(remoteComp);
                    remote.getComponents().add(localComp);
                }
            }
        }

        // Remove deleted events (components), by UID where they have one, so a copy that differs
        // from the deleted one goes too.
        if (deleted != null) {
            // Rebuilt because the merge above may have swapped components, and the old index would
            // still point at removed objects.
            remoteIndex = ICalUtil.createIndex(remote);
            i = deleted.iterator();
            while (i.hasNext()) {
                Component comp = (Component) i.next();
                Uid uid = (Uid) comp.getProperty(Uid.UID);
                // A component without a UID is removed only if an equal one is in the calendar.
                remote.getComponents().remove(uid == null ? comp : remoteIndex.get(uid.getValue()));
            }
        }

    }

    public VEvent getEvent( Object uid ) throws Exception {
        return localCal.getEvent(uid);
    }


    /**
     * Reads and parses the remote file, closing the connection after the parse.
     */
    private Calendar readRemoteCalendar() throws Exception {
        InputStream in = getRemoteInputStream();
        Calendar ical = new CalendarBuilder().build(in);
        in.close();
        return ical;
    }


    /**
     * Open a connection for reading.
     *
     * @throws Exception
     */
    private InputStream getRemoteInputStream() throws Exception {
        // Any protocol other than http and ftp takes the SFTP path.
        if (url.getProtocol().equals("http") || url.getProtocol().equals("ftp")) {
            return url.getURL().openConnection().getInputStream();
        } else {
            //sftp
            return getSFTPInputStream();
        }
    }


    /**
     * Open a connection for writing.
     *
     * @throws Exception
     */
    private OutputStream getRemoteOutputStream() throws Exception {

        if (url.getProtocol().equals("http") || url.getProtocol().equals("ftp")) {
            final URLConnection conn = url.getURL().openConnection();
            // Must be set before getOutputStream; for an HTTP URL this turns the request into a
            // POST.
            conn.setDoOutput(true);
            OutputStream stream = conn.getOutputStream();
            if (conn instanceof HttpURLConnection) {
                // An http request is sent only once its response is asked for, so close() asks.
                stream = new FilterOutputStream(stream) {
                    public void close() throws IOException {
                        super.close();
                        ((HttpURLConnection) conn).getResponseCode();
                    }
                };
            }
            return stream;
        } else {
            //sftp
            return getSFTPOutputStream();
        }

    }


    private OutputStream getSFTPOutputStream() throws Exception {
        final SshClient sshClient = connect(url.getHost(), url.getUsername(), url.getPassword());
        final SftpSubsystemClient sftp = sshClient.openSftpChannel();

        // Opening with truncation replaces any existing content, and the mode is set to owner read
        // and write before any data is written.
        SftpFile file = sftp.openFile(url.getFile(),
                SftpSubsystemClient.OPEN_WRITE | SftpSubsystemClient.OPEN_CREATE | SftpSubsystemClient.OPEN_TRUNCATE);
        FileAttributes attrs = file.getAttributes();
        attrs.setPermissions("rw-------");
        sftp.setAttributes(file, attrs);

        return new SftpFileOutputStream(file) {
            // Each stream owns its own SSH connection, so closing it closes the SFTP channel and
            // disconnects. The upload relies on this close() to end its session, and
            // readRemoteCalendar does the same through the input stream.
            public void close() throws IOException {
                sftp.close();
                sshClient.disconnect();
            }
        };
    }


    private InputStream getSFTPInputStream() throws Exception {

        final SshClient sshClient = connect(url.getHost(), url.getUsername(), url.getPassword());
        final SftpSubsystemClient sftpSubsystem = sshClient.openSftpChannel();
        SftpFile sftpFile = sftpSubsystem.openFile(url.getFile(), SftpSubsystemClient.OPEN_READ);

        return new SftpFileInputStream(sftpFile) {
            public void close() throws IOException {
                sftpSubsystem.close();
                sshClient.disconnect();
            }
        };
    }


    /**
     * Uses password authentication. Any result other than COMPLETE becomes an IOException, so
     * callers see a failed login as an I/O error.
     */
    private static SshClient connect( String host, String user, String pwd ) throws Exception {
        SshClient sshClient = new SshClient();
        sshClient.connect(host);
        PasswordAuthenticationClient pwdClient = new PasswordAuthenticationClient();
        pwdClient.setUsername(user);
        pwdClient.setPassword(pwd);
        int result = sshClient.authenticate(pwdClient);
        if (result != AuthenticationProtocolState.COMPLETE) {
            throw new IOException("Authentication failed!");
        }
        return sshClient;
    }

    /**
     * Returns the text untranslated.
     *
     * @param text
     */
    private String tr( String text ) {
        return text;
    }

}
