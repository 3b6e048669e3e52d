package com.eltevel.utils.web;

/**
 * IP段的信息，IpAllSet中按IP段起始数字存放
 */
class IpEntity {

}
