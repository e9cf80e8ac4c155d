package com.pelralin.pokerrankingtv;
