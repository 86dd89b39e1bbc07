package de.ixvirex.rpdb.headless;

import app.sync.AppContext;
import app.CacheModule;
import app.ApiModule;
import app.ConfigLoader;
import app.DatabaseModule;
import app.sync.ErrorReporter;
import app.LoggingModule;
import app.SchedulerModule;
import app.ServerModule;

public class Startup
{
    public static void main(String[] args)
    {
        try
        {
            // An exception from any module while the context is being built aborts startup here.
            new AppContext(ConfigLoader.class, ServerModule.class, DatabaseModule.class, ApiModule.class, CacheModule.class, LoggingModule.class, SchedulerModule.class, ErrorReporter.class, args);
        } catch (Exception e)
        {
            System.out.println("Failed to start the app:\n" + e.getMessage());
            e.printStackTrace();
            // The non-zero status (-1) lets whatever launched the process see that startup failed.
            System.exit(-1);
        }
    }
}
