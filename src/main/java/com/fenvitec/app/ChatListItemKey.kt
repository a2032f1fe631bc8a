package com.fenvitec.app
