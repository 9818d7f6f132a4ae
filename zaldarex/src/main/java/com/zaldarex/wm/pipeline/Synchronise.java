/*
 * Reads the "packages", "depth", "startPos" and "maxServices" values from an IData pipeline and
 * passes them to a SyncDataBuilder method. It also passes an invoker that calls server services
 * through Service.doInvoke. The IData that comes back is written into the same pipeline under
 * "idataResult". The two public entry points differ only in which SyncBuilder strategy they hand
 * over: one builds sync data, the other schema data.
 */
package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class Synchronise 
{
	/**
	 * Lets one shared pipeline routine drive either the sync-data or the schema-data builder
	 * method.
	 */
	private interface SyncBuilder
	{
		public IData buildIData(final SyncDataBuilder.Invoker invoker, String[] pkgNames, int depth, int startPos, int maxServices);
	}
	
	private static final SyncBuilder s_syncDataBuilder = new SyncBuilder()
	{
		public IData buildIData(SyncDataBuilder.Invoker invoker, String[] pkgNames, int depth, int startPos, int maxServices) 
		{
			return SyncDataBuilder.buildIData(invoker, pkgNames, depth, startPos, maxServices);
		}
	};
	
	private static final SyncBuilder s_schemaDataBuilder = new SyncBuilder()
	{
		public IData buildIData(SyncDataBuilder.Invoker invoker, String[] pkgNames, int depth, int startPos, int maxServices) 
		{
			return SyncDataBuilder.buildSchemaData(invoker, pkgNames, depth, startPos, maxServices);
		}
	};
	
	public static void appendSchemaDataToPipeline(IData pipeline) throws ServiceException 
	{
		X_doAppendSyncDataToPipeline(pipeline, s_schemaDataBuilder);		
	}

	
	public static void appendSyncDataToPipeline(IData pipeline) throws ServiceException 
	{
		X_doAppendSyncDataToPipeline(pipeline, s_syncDataBuilder);		
	}
	
	private static void X_doAppendSyncDataToPipeline(IData pipeline, SyncBuilder builder) throws ServiceException 
	{
		IDataCursor cursor = pipeline.getCursor();
		
		try
		{
			String[] pkgNames = IDataUtil.getStringArray(cursor, "packages");		
			// Any of these integer keys missing from the pipeline becomes -1 and is passed to the
			// builder unchanged.
			int depth = IDataUtil.getInt(cursor, "depth", -1);
			int startPos = IDataUtil.getInt(cursor, "startPos", -1);
			int maxServices = IDataUtil.getInt(cursor, "maxServices", -1);
			
			SyncDataBuilder.Invoker invoker = new SyncDataBuilder.Invoker()
			{
				// Any exception from the called service is caught here and the invoker returns
				// null, so the builder gets null rather than an exception.
				public IData doInvoke(String ns, String serviceName, IData idataInput) 
				{
					try
					{
						return Service.doInvoke(ns, serviceName, idataInput);
					}
					catch (ServiceException se)
					{
						
					}
					catch (Exception e)
					{
						
					}
					
					return null;
				}
			};
			
			IData result = builder.buildIData(invoker, pkgNames, depth, startPos, maxServices);
			
			IDataUtil.put(cursor, "idataResult", result);
		}
		finally
		{
			// Kept in finally so the cursor is destroyed even when reading inputs or building the
			// result throws.
			cursor.destroy();
		}
	}	
}
