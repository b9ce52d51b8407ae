package com.example.orders.server; public class OrdersServer {}
