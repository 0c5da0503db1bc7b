/*
 * Wraps one ServiceResponseContent and derives status from it: its retCode serves as the error
 * code and the success test, and its retValue serves as the message.
 */
package com.minetia.commom.membership;

public class ServiceResponse extends Response
{

    private ServiceResponseContent serviceResponse;

    /**
     * 获取
     *
     * @return 服务器回包
     */
    public ServiceResponseContent getServiceResponse()
    {
        return serviceResponse;
    }

    /**
     * 设定
     *
     * @param serviceResponse 服务器回包 参数
     */
    public void setServiceResponse(ServiceResponseContent serviceResponse)
    {
        this.serviceResponse = serviceResponse;
    }


	@Override
	public boolean isSuccess() {
		// Without content every status query gives the empty answer: false here and null from the
		// two getters below.
		if (this.serviceResponse == null) return false;
		return this.serviceResponse.getRetCode().equals("success");
	}
	
	@Override
	public String getErrorCode() {
		if (this.serviceResponse == null) return null;
		return this.serviceResponse.getRetCode();
	}
	
	@Override
	public String getErrorMessage() {
		if (this.serviceResponse == null) return null;
		return this.serviceResponse.getRetValue();
	}
}
