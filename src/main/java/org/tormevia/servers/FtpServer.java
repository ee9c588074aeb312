/*
 * Starts an embedded FTP server whose only account is one configured user with write access to the
 * storage folder. The user is kept in an in-memory user manager. start creates the storage folder
 * if it is absent, builds the user with that folder as home, saves it into the manager, and binds
 * one listener on the configured port, or port 21 when none is set.
 */
package org.tormevia.servers;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.UserFactory;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.tormevia.storage.Copy;
import org.tormevia.token.utils.Settings;

/**
 * Serves the storage folder over FTP to the one user configured in the [ftp] section.
 */
public class FtpServer {

    private static final String APP = "ftp";
    /**
     * Read once at class load; a non-numeric port value makes Integer.valueOf throw and fails
     * class initialization.
     */
    private static final Integer PORT = Settings.getInteger(APP, "port", 21);
    private static final String USER = Settings.get(APP, "user");
    private static final String PASSWORD = Settings.get(APP, "password");

    public void start() throws FtpException {
        File home = new File(Copy.STORAGE_DIR);
        // The folder and any missing parents are created before the user is given it as home.
        home.mkdirs();

        UserFactory userFactory = new UserFactory();
        userFactory.setName(USER);
        userFactory.setPassword(PASSWORD);
        userFactory.setHomeDirectory(home.getAbsolutePath());
        // WritePermission is the user's only authority, which lets it write under the home
        // directory.
        userFactory.setAuthorities(List.of(new WritePermission()));

        // without a file the users stay in memory
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        userManager.save(userFactory.createUser());

        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(PORT);

        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.addListener("default", listenerFactory.createListener());
        serverFactory.setUserManager(userManager);
        // createServer uses the listeners and user manager set so far, so both must be in place
        // before this call.
        serverFactory.createServer().start();

        System.out.println("FTP started on port " + PORT);
    }
}
