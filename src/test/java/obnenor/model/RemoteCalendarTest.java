package obnenor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import calendarserver.CalendarServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import obnenor.util.XURL;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Uid;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A remote calendar over each protocol, against a server on loopback: the remote events appear,
 * a saved addition and deletion reach the server, and a change on the server appears after
 * refresh().
 */
public class RemoteCalendarTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Semaphore refreshed = new Semaphore(0);
  private Semaphore done = new Semaphore(0);

  private StatusListener listener = new StatusListener(){
    public void status(String text){
      if(text.length() == 0){
        done.release();
      }
    }
    public void refresh(){
      refreshed.release();
    }
  };

  static String event(String uid,String summary,String modified){
    return "BEGIN:VEVENT\r\nUID:"+uid+"\r\nDTSTART:20261218T100000\r\nDTEND:20261218T110000\r\n"
      +"SUMMARY:"+summary+"\r\nLAST-MODIFIED:"+modified+"\r\nEND:VEVENT\r\n";
  }

  static String calendar(String events){
    return "BEGIN:VCALENDAR\r\nPRODID:-//test//EN\r\nVERSION:2.0\r\n"+ZONE+events+"END:VCALENDAR\r\n";
  }

  static final String ZONE = "BEGIN:VTIMEZONE\r\nTZID:Europe/Oslo\r\nBEGIN:STANDARD\r\nDTSTART:19701025T030000\r\n"
    +"TZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n";

  private void roundTrip(String url,File remote) throws Exception{
    Files.writeString(remote.toPath(),calendar(event("a","Remote A","20261201T100000Z")));
    RemoteCalendar cal = new RemoteCalendar(new XURL(url),tmp.newFile(),listener);
    assertTrue(refreshed.tryAcquire(20,TimeUnit.SECONDS));
    assertTrue(done.tryAcquire(20,TimeUnit.SECONDS));
    Object calId = ((bizcal.common.Calendar)cal.getCalendars().get(0)).getId();
    assertEquals(1,cal.getEvents(calId).size());

    VEvent a = cal.getEvent("a");
    cal.delete(calId,a);
    // changed on the server meanwhile, it goes all the same
    Files.writeString(remote.toPath(),calendar(event("a","Changed A","20261202T100000Z")));
    VEvent b = new VEvent();
    b.getProperties().add(new Uid("b"));
    cal.add(calId,b);
    cal.save();
    assertTrue(done.tryAcquire(20,TimeUnit.SECONDS));
    String text = Files.readString(remote.toPath());
    assertTrue(text.contains("UID:b"));
    assertFalse(text.contains("UID:a"));
    assertEquals(text.indexOf("BEGIN:VTIMEZONE"),text.lastIndexOf("BEGIN:VTIMEZONE"));

    Files.writeString(remote.toPath(),calendar(event("b","Changed on the server","20261210T100000Z")));
    cal.refresh();
    assertEquals("Changed on the server",cal.getEvent("b").getSummary().getValue());

    // a deletion outlives a refresh and reaches the server with the next save
    cal.delete(calId,cal.getEvent("b"));
    cal.refresh();
    assertNull(cal.getEvent("b"));
    done.drainPermits();
    cal.save();
    assertTrue(done.tryAcquire(20,TimeUnit.SECONDS));
    assertFalse(Files.readString(remote.toPath()).contains("UID:b"));
  }

  @Test
  public void http() throws Exception{
    HttpServer server = CalendarServer.start(0,tmp.getRoot());
    try{
      roundTrip("http://127.0.0.1:"+server.getAddress().getPort()+"/cal.ics",new File(tmp.getRoot(),"cal.ics"));
    }finally{
      server.stop(0);
    }
  }

  @Test
  public void ftp() throws Exception{
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listenerFactory = new ListenerFactory();
    listenerFactory.setServerAddress("127.0.0.1");
    listenerFactory.setPort(0);
    factory.addListener("default",listenerFactory.createListener());
    BaseUser user = new BaseUser();
    user.setName("jane");
    user.setPassword("secret");
    user.setHomeDirectory(tmp.getRoot().getPath());
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    factory.getUserManager().save(user);
    FtpServer server = factory.createServer();
    server.start();
    try{
      int port = factory.getListener("default").getPort();
      roundTrip("ftp://jane:secret@127.0.0.1:"+port+"/cal.ics",new File(tmp.getRoot(),"cal.ics"));
    }finally{
      server.stop();
    }
  }

  @Test
  public void sftp() throws Exception{
    // j2ssh always connects to port 22 and speaks only the old algorithms.
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    server.setPort(22);
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("host.key"));
    keys.setAlgorithm("RSA");
    server.setKeyPairProvider(keys);
    server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
        Collections.singletonList(BuiltinDHFactories.dhg1),ServerBuilder.DH2KEX));
    server.setCipherFactories(Collections.singletonList(BuiltinCiphers.tripledescbc));
    server.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha1));
    server.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
    server.setPasswordAuthenticator((user,password,session) -> "jane".equals(user) && "secret".equals(password));
    File home = tmp.newFolder("home");
    server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
    server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    server.start();
    // j2ssh asks on the console whether to trust the new host key; one kept by an earlier run differs.
    new File(System.getProperty("user.home"),".ssh/known_hosts").delete();
    System.setIn(new ByteArrayInputStream("Always\nAlways\n".getBytes()));
    try{
      roundTrip("sftp://jane:secret@127.0.0.1/cal.ics",new File(home,"cal.ics"));
      assertEquals("rw-------",PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(home,"cal.ics").toPath())));
      // every read and write closes its session
      for(int i = 0;i < 100 && !server.getActiveSessions().isEmpty();i++){
        Thread.sleep(100);
      }
      assertEquals(0,server.getActiveSessions().size());
    }finally{
      server.stop();
    }
  }

}
