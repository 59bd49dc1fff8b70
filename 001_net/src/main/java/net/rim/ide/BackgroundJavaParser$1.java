package net.rim.ide;
