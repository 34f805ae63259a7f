/*
 * Mutable holder for one service number's fields. The four strings start as "", so their getters
 * return "" rather than null until set, while uid starts at 0. The setters store whatever they are
 * given without checks.
 */
package imsdk.data.customerservice;

/**
 * 服务号信息
 */
public final class IMServiceNumberInfo
{
	private String serviceId = "";
	private String serviceName = "";
	private String serviceDesc = "";
	private String serviceFileID = "";
	private long uid;

	/**
	 * 服务号的用户ID
	 */
	public String getServiceId()
	{
		return serviceId;
	}

	/**
	 * A null passed here is stored as is, so getServiceId then returns null despite the ""
	 * default.
	 */
	public void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public String getServiceDesc()
	{
		return serviceDesc;
	}

	public void setServiceDesc(String serviceDesc)
	{
		this.serviceDesc = serviceDesc;
	}

	/**
	 * 服务号图片的文件ID
	 */
	public String getServiceFileID()
	{
		return serviceFileID;
	}

	public void setServiceFileID(String serviceFileID)
	{
		this.serviceFileID = serviceFileID;
	}

	public long getUid()
	{
		return uid;
	}

	public void setUid(long uid)
	{
		this.uid = uid;
	}
}
